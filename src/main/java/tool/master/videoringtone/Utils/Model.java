package tool.master.videoringtone.Utils;

/**
 * One cell of the video grid: checkVideo 0 is a local path, 1 a name on the video list server.
 */
public class Model {
    private String onLineVideoPath;
    private int checkVideo;

    public String getOnLineVideoPath() {
        return onLineVideoPath;
    }

    public void setOnLineVideoPath(String onLineVideoPath) {
        this.onLineVideoPath = onLineVideoPath;
    }

    public int getcheckVideo() {
        return checkVideo;
    }

    public void setcheckVideo(int checkVideo) {
        this.checkVideo = checkVideo;
    }
}
