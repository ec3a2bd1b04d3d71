/*
 * Gives every edge an HTML label holding the event's name and, below it in a darker color, the
 * event's data rendered without a width limit.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

/**
 * Labels every edge with its event's name and its whole data, with no line wrapping.
 */
public class FullStyledEdgeLabeler implements Styler {

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> attributes.label(fullLabel(bEventEdge.getBEvent()));
    }

    private String fullLabel(BEvent evt) {
        // The leading "<" marks the label as HTML for GvObject, and the name is HTML-sanitized.
        StringBuilder sb = new StringBuilder("<").append(StringUtils.htmlSanitize(evt.getName(), true));
        if (evt.getData() != null) {
            // Integer.MAX_VALUE is passed as the width limit, so the data is not wrapped to
            // EDGE_TEXT_MAX_WIDTH.
            String data = eventDataToHtml(evt.getData(), Integer.MAX_VALUE);
            // The data line is added only when the rendered text is not blank, so an event with
            // empty data shows its name alone.
            if (StringUtils.nonBlank(data)) {
                sb.append("<br/><font color=\"#444455\">").append(data).append("</font>");
            }
        }
        return sb.append(">").toString();
    }
}
