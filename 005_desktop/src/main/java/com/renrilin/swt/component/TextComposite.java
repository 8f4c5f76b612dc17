/*
 * Shows marked-up text in a wrapping, read-only StyledText that fills the composite. setText scans
 * the markup with TAG and copies the text between tags into a plain buffer. It records one
 * StyleRange for each run, with a font chosen from the current bold and italic state, and a Link
 * entry for each run inside an a tag. On mouse-up the click point is mapped to a character offset
 * and looked up among the links; a hit sends a TextComponentLinkClickEvent.
 */
package com.renrilin.swt.component;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wrapping read-only text with simple markup: &lt;b&gt;bold&lt;/b&gt;, &lt;i&gt;italic&lt;/i&gt; and
 * &lt;a href="name"&gt;links&lt;/a&gt;. Clicking a link sends a TextComponentLinkClickEvent with its href.
 */
public class TextComposite extends AppComposite {

    /**
     * Group 1 is "/" for a closing tag and empty otherwise; group 2 is the tag name; group 3 is
     * the href of an a tag when one is given. Matching ignores case, and any other tag stays in
     * the text as it is.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(b|i|a)(?:\\s+href\\s*=\\s*\"([^\"]*)\")?\\s*>",
                                                       Pattern.CASE_INSENSITIVE);

    private final StyledText styled;
    private final Font bold;
    private final Font italic;
    private final Font boldItalic;

    private final List<Link> links = new ArrayList<Link>();

    public TextComposite(Composite parent, Font font, Font bold, Font italic, Font boldItalic) {
        super(parent, SWT.NONE);
        this.bold = bold;
        this.italic = italic;
        this.boldItalic = boldItalic;
        setLayout(new FillLayout());
        styled = new StyledText(this, SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
        styled.setEditable(false);
        // No caret is shown, since the text is only for reading.
        styled.setCaret(null);
        if (font != null) {
            setFont(font);
        }
        styled.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Clicks outside any link do nothing.
                final String href = getHrefAt(e.x, e.y);
                if (href != null) {
                    sendEvent(new Event.TextComponentLinkClickEvent(TextComposite.this, href));
                }
            }
        });
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        styled.setFont(font);
    }

    public String getText() {
        return styled.getText();
    }

    /**
     * Shows the marked-up text; null shows nothing.
     */
    public void setText(String markup) {
        // Links from the previous text are cleared, because their offsets would point into text
        // that is no longer shown.
        links.clear();
        final StringBuilder plain = new StringBuilder();
        final List<StyleRange> ranges = new ArrayList<StyleRange>();
        final String value = markup != null ? markup : "";
        boolean inBold = false;
        boolean inItalic = false;
        String href = null;
        int pos = 0;
        final Matcher m = TAG.matcher(value);
        // Each pass handles the text before the next tag, or the rest once no tag is left, and
        // then the tag itself.
        while (true) {
            final boolean found = m.find();
            final int end = found ? m.start() : value.length();
            if (end > pos) {
                final int start = plain.length();
                // Offsets in the plain text differ from those in the markup because tags are
                // dropped. Example: "a<b>bc</b>d" gives "abcd", with runs "a" at 0, bold "bc" at 1
                // and "d" at 3.
                plain.append(value, pos, end);
                final StyleRange r = new StyleRange();
                r.start = start;
                r.length = end - pos;
                // A null font leaves the run in the StyledText's own font.
                r.font = pick(inBold, inItalic);
                if (href != null) {
                    r.underline = true;
                    r.foreground = getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND);
                    links.add(new Link(start, r.length, href));
                }
                ranges.add(r);
            }
            if (!found) {
                break;
            }
            // Tags set flags rather than count nesting, so any closing b ends bold.
            final boolean closing = m.group(1).length() > 0;
            final String tag = m.group(2).toLowerCase();
            if (tag.equals("b")) {
                inBold = !closing;
            } else if (tag.equals("i")) {
                inItalic = !closing;
            } else {
                // An a tag without href gets an empty href, so its text still becomes a link.
                href = closing ? null : (m.group(3) != null ? m.group(3) : "");
            }
            pos = m.end();
        }
        styled.setText(plain.toString());
        // The ranges are built in ascending order and do not overlap, which setStyleRanges
        // expects.
        styled.setStyleRanges(ranges.toArray(new StyleRange[ranges.size()]));
    }

    private Font pick(boolean isBold, boolean isItalic) {
        // Falls back in order: bold and italic without a boldItalic font uses bold, then italic.
        if (isBold && isItalic && boldItalic != null) {
            return boldItalic;
        } else if (isBold && bold != null) {
            return bold;
        } else if (isItalic && italic != null) {
            return italic;
        }
        return null;
    }

    /**
     * @return the href of the link at the point in the text, or null
     */
    public String getHrefAt(int x, int y) {
        final int offset = styled.getOffsetAtPoint(new Point(x, y));
        // A negative offset means there is no character under the point.
        if (offset < 0) {
            return null;
        }
        // Links do not overlap, so the first match is the only one.
        for (Link l : links) {
            if (offset >= l.start && offset < l.start + l.length) {
                return l.href;
            }
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        styled.setEnabled(enabled);
    }

    /**
     * The character range of a link's text within the plain text, with its href.
     */
    private static class Link {
        final int start;
        final int length;
        final String href;

        Link(int start, int length, String href) {
            this.start = start;
            this.length = length;
            this.href = href;
        }
    }

    public interface Event {

        public static class TextComponentLinkClickEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 8164950135372611813L;

            private final String href;

            public TextComponentLinkClickEvent(Object source, String href) {
                super(source);
                this.href = href;
            }

            public String getHref() {
                return href;
            }
        }
    }
}
