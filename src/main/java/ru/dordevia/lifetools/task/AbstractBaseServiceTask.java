/*
 * Runs a service request and reports the outcome to listeners. doInBackground calls getResponse
 * and then processResponse, stores the value and a success flag, and sends any exception to
 * handleException. onPostExecute then passes success(value) or error(message) to every registered
 * listener. Subclasses supply the request, the parsing and the service name that seeds hashCode.
 */
package ru.dordevia.lifetools.task;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.util.Map;

public abstract class AbstractBaseServiceTask<Value, Response> extends FiniteTask<Void, Integer, Value> {

	protected static final int NO_HASH_EXTRA = 0;

	protected static enum Method {
		GET, PUT, POST;
	}

	private SparseArray<OnTaskCompleteListener<Value>> listeners;
	private String errorMessage;
	Value value;
	boolean result;
	private boolean failedWithException;
	private int hashCode = -1;

	protected AbstractBaseServiceTask() {
		super();
		listeners = new SparseArray<OnTaskCompleteListener<Value>>(1);
		result = false;
		failedWithException = false;
	}

	/**
	 * Builds a query such as "?a=1&b=2" with keys and values passed through Uri.encode. The final
	 * delete drops the trailing '&'; for an empty map it drops the '?' itself, so the result is an
	 * empty string.
	 */
	protected static String convertParamsToUrl(Map<String, String> params) {
		StringBuilder appender = new StringBuilder("?");
		for (Map.Entry<String, String> param : params.entrySet())
			appender.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue())).append('&');
		return appender.delete(appender.length() - 1, appender.length()).toString();
	}

	protected Value doInBackground(Void... values) {
		Value value = null;
		try {
			Response response = getResponse();
			// result turns true as soon as a response arrives, before parsing, and handleException
			// sets it back to false if processResponse throws. On cancellation the caller gets
			// null, but the field keeps the parsed value.
			result = true;
			value = processResponse(response);
			this.value = value;
			if (isCancelled()) {
				value = null;
			}
		} catch (Exception e) {
			handleException(e);
		}
		return value;
	}

	protected abstract Value processResponse(Response response) throws Exception;

	protected abstract Response getResponse() throws Exception;

	protected abstract Map<String, String> getServiceParams();

	protected abstract Method getServiceMethod();

	protected abstract String getServiceName();

	protected void handleException(Exception e) {
		Log.w(getClass().getName(), e);
		errorMessage = e.getMessage();
		result = false;
		failedWithException = true;
	}

	public void setListener(OnTaskCompleteListener<Value> listener) {
		if (null != listener) {
			// Listeners are keyed by their class's hash, so a second listener of the same class
			// replaces the first rather than joining it.
			listeners.put(listener.getClass().hashCode(), listener);
			// A listener added after completion is notified at once, so late subscribers still get
			// the outcome; the listeners before it have had theirs.
			if (isFinished()) {
				if (successfull()) {
					listener.success(value);
				} else {
					listener.error(getErrorMessage());
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Value value) {
		super.onPostExecute(value);
		notifyListener();
	}

	protected void notifyListener() {
		if (0 != listeners.size()) {
			if (successfull()) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.valueAt(i).success(value);
				}
			} else {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.valueAt(i).error(getErrorMessage());
				}
			}
		}
	}

	/**
	 * Marks a failure without an exception: failedWithException is left unchanged, so callers can
	 * tell a reported failure from a thrown one.
	 */
	protected void fail(String errorMessage) {
		this.errorMessage = errorMessage;
		result = false;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean successfull() {
		return result;
	}

	public boolean haveFailedWithException() {
		return failedWithException;
	}

	public Value getValue() {
		return value;
	}

	protected void setValue(Value value) {
		this.value = value;
	}

	public void stop() {
	}

	@Override
	public int hashCode() {
		if (-1 == hashCode) {
			int hashExtra = getHashExtra();
			// The left operand is read before the compound assignment changes hashExtra. So
			// hashExtra 23 gives 23 << 3 = 184, XORed with the service-name hash, while the
			// default 0 leaves the name hash as it is.
			hashCode = getServiceName().hashCode() ^ (((hashExtra) << (hashExtra %= 10)));
		}
		return hashCode;
	}

	protected int getHashExtra() {
		return NO_HASH_EXTRA;
	}

	/**
	 * Each of the three cache helpers returns the current time in buckets; the value stays the
	 * same for 4096 ms, 16384 ms or 4194304 ms (about 70 minutes).
	 */
	public static final int cache4Sec() {
		return (int) (System.currentTimeMillis() >> 12);
	}

	public static final int cache16Sec() {
		return (int) (System.currentTimeMillis() >> 14);
	}

	public static final int cache1Hour() {
		return (int) (System.currentTimeMillis() >> 22);
	}

	public boolean shouldBeLoggedIn() {
		return true;
	}
}
