/*
 * Labels REST-library events with a small grey event name, the HTTP method in bold and upper case,
 * and the URL when the data holds one. It colors the edge green. Edges of other events keep
 * whatever label earlier stylers set.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;

import torrotro.bprogram.BpHelper;
import torrotro.libraries.rest.RESTLibrary;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

/**
 * Styles the events of the REST library: the event's name, the HTTP method and the URL.
 */
public class RestApiStyler implements Styler {
    private static final String COLOR = "#2E7D32";

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            BEvent evt = bEventEdge.getBEvent();
            if (RESTLibrary.isRestEvent(evt)) {
                attributes.label(restLabel(evt)).color(COLOR);
            }
        };
    }

    private String restLabel(BEvent evt) {
        // An event without data is read as an empty map, so method and url are then null.
        Map<String, Object> data = BpHelper.getEventData(evt).orElse(Map.of());
        StringBuilder sb = new StringBuilder("<");
        sb.append("<font point-size='9' color='#888899'>").append(eventDataToHtml(evt.getName(), EDGE_TEXT_MAX_WIDTH)).append("</font><br/>");
        // The method is upper-cased after String.valueOf, so a missing method shows as "NULL".
        sb.append("<font color='").append(COLOR).append("'><b>")
                .append(StringUtils.htmlSanitize(String.valueOf(data.get("method")).toUpperCase(), true)).append("</b></font>");
        Object url = data.get("url");
        // The URL line is added only when the data has a non-null url.
        if (url != null) {
            sb.append("<br/><font point-size='9' color='").append(COLOR).append("'>")
                    .append(eventDataToHtml(url.toString(), EDGE_TEXT_MAX_WIDTH)).append("</font>");
        }
        return sb.append(">").toString();
    }
}
