/* Small replacement of javaxt.rss, which can't be had here: reads RSS 2.0 and Atom items from a DOM document. */
package javaxt.rss;

import org.w3c.dom.Element;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An RSS &lt;item&gt; or Atom &lt;entry&gt;: title, description (RSS description, Atom summary or content;
 * "" if none), link, date (pubDate, published, updated or dc:date) and the media:thumbnail and image
 * media:content elements found anywhere inside it.
 */
public class Item {

    /** A thumbnail; width is 0 when not given. */
    public static class Thumbnail {
        public String url;
        public int width;
    }

    public final List<Thumbnail> thumbnails = new ArrayList<>();
    private String title;
    private String description;
    private String link;
    private Date date;

    Item(Element element) {
        for (Element e : Parser.children(element)) {
            final String text = e.getTextContent().trim();
            switch (e.getNodeName()) {
                case "title":
                    title = text;
                    break;
                case "description":
                case "summary":
                    description = text;
                    break;
                case "content":
                    if (description == null) description = text;
                    break;
                case "link":
                    final String rel = e.getAttribute("rel");
                    if (!e.getAttribute("href").isEmpty() && (rel.isEmpty() || "alternate".equals(rel)))
                        link = e.getAttribute("href");
                    else if (link == null && !text.isEmpty()) link = text;
                    break;
                case "pubDate":
                case "published":
                case "updated":
                case "dc:date":
                    if (date == null) date = parseDate(text);
                    break;
            }
        }
        addThumbnails(element);
    }

    private void addThumbnails(Element element) {
        for (Element e : Parser.children(element)) {
            final String medium = e.getAttribute("medium");
            final String type = e.getAttribute("type");
            if (!e.getAttribute("url").isEmpty() && ("media:thumbnail".equals(e.getNodeName())
                    || ("media:content".equals(e.getNodeName()) && (medium.isEmpty() || "image".equals(medium))
                    && (type.isEmpty() || type.startsWith("image/"))))) {
                final Thumbnail t = new Thumbnail();
                t.url = e.getAttribute("url");
                try {
                    t.width = Integer.parseInt(e.getAttribute("width").trim());
                } catch (NumberFormatException ignored) {
                }
                thumbnails.add(t);
            }
            addThumbnails(e);
        }
    }

    private static Date parseDate(String s) {
        for (String pattern : new String[]{"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"})
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(s);
            } catch (ParseException ignored) {
            }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public URL getLink() {
        try {
            return link != null ? new URL(link) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public Date getDate() {
        return date;
    }
}
