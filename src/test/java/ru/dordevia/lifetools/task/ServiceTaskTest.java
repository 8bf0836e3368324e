/*
 * Runs a small AbstractBaseServiceTask subclass through Executor and records each listener call as
 * a string, so both the order and the count of calls are compared. One case checks that a listener
 * set after the end still gets the stored value, without the first listener being called again.
 * The other checks that an exception from getResponse reaches error with its message.
 */
package ru.dordevia.lifetools.task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.dordevia.pdfreader.TestSupport;

import static org.junit.Assert.assertEquals;

/** L1: a service task run through Executor tells its listeners the outcome. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTaskTest {

	/** Gets a text (or fails when it has none) and hands on its length. */
	static class LengthTask extends AbstractBaseServiceTask<Integer, String> {
		private final String text;

		LengthTask(String text) {
			this.text = text;
		}

		@Override
		protected String getResponse() throws Exception {
			// A null text makes getResponse fail. The exception's message is what the listener
			// must receive.
			if (text == null)
				throw new IOException("no response");
			return text;
		}

		@Override
		protected Integer processResponse(String response) {
			return response.length();
		}

		@Override
		protected Map<String, String> getServiceParams() {
			return Collections.emptyMap();
		}

		@Override
		protected Method getServiceMethod() {
			return Method.GET;
		}

		@Override
		protected String getServiceName() {
			return "length";
		}
	}

	static class Recorder implements OnTaskCompleteListener<Integer> {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void success(Integer value) {
			calls.add("success " + value);
		}

		@Override
		public void error(String message) {
			calls.add("error " + message);
		}
	}

	/**
	 * Sets the listener before executing, then idles up to 5 s until isFinished holds.
	 */
	private static LengthTask run(String text, Recorder listener) throws Exception {
		LengthTask task = new LengthTask(text);
		task.setListener(listener);
		Executor.execute(task);
		TestSupport.idleUntil(task::isFinished, 5000);
		return task;
	}

	@Test
	public void listenersGetTheValueEvenWhenAddedAfterTheEnd() throws Exception {
		Recorder early = new Recorder();
		LengthTask task = run("three", early);
		assertEquals(List.of("success 5"), early.calls);

		Recorder late = new Recorder() {
			// a listener of another class, kept beside the first
		};
		// Set after the end, late must get success 5 at once, and early must not be called a
		// second time.
		task.setListener(late);
		assertEquals(List.of("success 5"), late.calls);
		assertEquals(List.of("success 5"), early.calls);
	}

	@Test
	public void failingGetResponseGivesErrorWithItsMessage() throws Exception {
		Recorder listener = new Recorder();
		run(null, listener);
		assertEquals(List.of("error no response"), listener.calls);
	}
}
