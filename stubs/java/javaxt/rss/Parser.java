/* Small replacement of javaxt.rss, which can't be had here: reads RSS 2.0 and Atom items from a DOM document. */
package javaxt.rss;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/** Finds the feeds of a document: each RSS &lt;channel&gt;, or the Atom &lt;feed&gt;. */
public class Parser {

    private final Feed[] feeds;

    public Parser(Document document) {
        final List<Feed> list = new ArrayList<>();
        final Element root = document.getDocumentElement();
        if (root != null && "feed".equals(root.getNodeName())) list.add(new Feed(root, "entry"));
        else if (root != null)
            for (Element e : children(root))
                if ("channel".equals(e.getNodeName())) list.add(new Feed(e, "item"));
        feeds = list.toArray(new Feed[0]);
    }

    public Feed[] getFeeds() {
        return feeds;
    }

    static List<Element> children(Node node) {
        final List<Element> result = new ArrayList<>();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) result.add((Element) n);
        return result;
    }
}
