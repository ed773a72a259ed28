// Stand-in for the outside message/menu layer (menu area, items, background, messages); not the real module.
import javax.microedition.lcdui.Image;

public class Menu {
    static int areaY;
    static int areaHeight;
    static Object items;
    static Image background;

    static void setArea(int y, int height) {
        areaY = y;
        areaHeight = height;
    }

    static void setItems(Object list) {
        items = list;
    }

    static void setBackground(Image image) {
        background = image;
    }

    static void showMessage(String title, String text) {
        System.out.println("Menu message" + (title != null ? " [" + title + "]" : "") + ": " + text);
    }
}
