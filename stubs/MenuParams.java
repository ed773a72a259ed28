// Stand-in for the outside message/menu layer's parameters (reset before the main menu is rebuilt); not the real module.
public class MenuParams {
    static void reset() {
    }
}
