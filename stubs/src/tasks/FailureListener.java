// Stand-in for a task library's failure listener.
package tasks;

public interface FailureListener {
    void onFailure(Exception e);
}
