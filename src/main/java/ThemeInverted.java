// Тема "Opera Mini": light, for black text
public class ThemeInverted extends ThemeStandard {
    public ThemeInverted() {
        this.backgroundColor = 0xFFFFFF;
        this.bandColor = 0xE04040;
    }
}
