package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's RSRuntimeException, which BlurBuilder catches.
 */
public class RSRuntimeException extends RuntimeException {
}
