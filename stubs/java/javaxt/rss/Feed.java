/* Small replacement of javaxt.rss, which can't be had here: reads RSS 2.0 and Atom items from a DOM document. */
package javaxt.rss;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** A feed: its items. */
public class Feed {

    private final Item[] items;

    Feed(Element element, String itemName) {
        final List<Item> list = new ArrayList<>();
        for (Element e : Parser.children(element))
            if (itemName.equals(e.getNodeName())) list.add(new Item(e));
        items = list.toArray(new Item[0]);
    }

    public Item[] getItems() {
        return items;
    }
}
