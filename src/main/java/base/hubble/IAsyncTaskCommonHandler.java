package base.hubble;

/**
 * The steps of a background task, handed on to its caller: before, after (with the result), and
 * when cancelled.
 */
public interface IAsyncTaskCommonHandler {
    void onPreExecute();

    void onPostExecute(Object result);

    void onCancelled();
}
