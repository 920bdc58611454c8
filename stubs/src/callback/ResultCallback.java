// Stand-in for an outside library's result callback.
package callback;

public interface ResultCallback {
    void onResult(int statusCode, String resultMessage, String aesChainKey);
}
