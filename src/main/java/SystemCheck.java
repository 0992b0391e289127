// The screenshot code only creates it
public class SystemCheck {
}
