// The screenshot code only creates it
public class FileFallback {
}
