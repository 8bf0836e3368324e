package ru.dordevia.pdfreader.adapter.asymmetric;

import android.view.View;

import java.util.Stack;

/**
 * Keeps views for reuse. get() gives a pooled view, else a new one from the factory, else null.
 */
public class ViewPool<T extends View> {

    private final Stack<T> stack = new Stack<T>();
    private PoolObjectFactory<T> factory;

    public ViewPool() {
    }

    public ViewPool(PoolObjectFactory<T> factory) {
        this.factory = factory;
    }

    public T get() {
        if (!stack.isEmpty())
            return stack.pop();
        if (factory != null)
            return factory.createObject();
        return null;
    }

    public void put(T view) {
        stack.push(view);
    }

    public int size() {
        return stack.size();
    }

    public void clear() {
        stack.clear();
    }
}
