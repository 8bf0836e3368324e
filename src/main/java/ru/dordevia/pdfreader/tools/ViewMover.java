/*
 * Moves a view between containers. With remove set, the view is detached from the given parent;
 * otherwise it is taken from its current parent and appended to the given one. A null parent makes
 * both forms do nothing, and the instance form only stores its arguments until move is called.
 */
package ru.dordevia.pdfreader.tools;

import android.view.View;
import android.view.ViewGroup;

public class ViewMover {
    
    private View view;
	private ViewGroup parent;
	private boolean remove;

    public ViewMover(View view, ViewGroup parent, boolean remove) {
        this.view = view;
		this.parent = parent;
		this.remove = remove;
    }

    public ViewGroup getIcsWithChildren() {
        return (ViewGroup) view;
    }

    
	public void move() {
        if (parent != null) {
            if (remove) {
                parent.removeView(view);
            } else {
                ViewGroup icsParent = (ViewGroup) view.getParent();
                // Detaching first is required because Android throws IllegalStateException when
                // adding a view that already has a parent.
                if (icsParent != null)
                    icsParent.removeView(view);
                parent.addView(view);
            }
        }
    }

   public static void removeParent(View v) {
       ViewGroup icsParent = (ViewGroup) v.getParent();
       if (icsParent!=null) icsParent.removeView(v);
	
   }
    
    public static void move (View view, ViewGroup parent, boolean remove){
    	  if (parent != null) {
              if (remove) {
                  parent.removeView(view);
              } else {
                  ViewGroup icsParent = (ViewGroup) view.getParent();
                  if (icsParent != null)
                      icsParent.removeView(view);
                  parent.addView(view);
              }
          }
    }
}
