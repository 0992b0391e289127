// Тема "DrWeb": light green, for black text
public class ThemeCustom extends ThemeStandard {
    public ThemeCustom() {
        this.backgroundColor = 0xE0F0D0;
        this.bandColor = 0x60B040;
    }
}
