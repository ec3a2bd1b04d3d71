/*
 * Labels edges whose event JsUtils reports as coming from the bp-base library, and leaves all
 * other edges unchanged. Each label is HTML-like: a small grey caption taken from the event's
 * "type", with a mapped name for some types, and an optional coloured line below it showing the
 * event's value.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.JsUtils;
import torrotro.util.StringUtils;

/**
 * Styler for visual representation of the bp-base b-program library.
 *
 */
public class BpBaseStyler implements Styler {

    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            if (isBpBaseEvent(bEventEdge.getBEvent())) {
                // The edge visitor has a single method that receives the BEventEdge.
                attributes.label(buildLabel(bEventEdge.getBEvent()));
            }
        };
    }

    private String buildLabel(BEvent bEvent) {
        // Event data is expected to be a map; "type" must be present, because a switch on a null
        // string throws NullPointerException.
        Map<String, String> bEventData = (Map<String, String>) bEvent.getData();
        String topText = bEventData.get("type");
        switch (topText) {
        	case "inParallel-end": topText = "inParallel\ndone"; break;
        	// A "maybe" event uses its "name", or "maybe" when no name is given, and always ends
        	// in a question mark; for example, the name "retry" gives "retry?".
        	case "maybe": topText = bEventData.get("name");
                          topText = topText != null? topText : "maybe";
        				  topText = topText.endsWith("?") ? topText : topText + "?";
        				  break;
        	// For "selection" the caption is the name; a missing name is rendered as "null" by
        	// String.valueOf below.
        	case "selection": topText = bEventData.get("name"); break;
        	default: // do nothing
        }
        Object value = bEventData.get("value");
        String valueStr;
        if (bEventData.get("type").equals("maybe")) {
            // A "maybe" value must be a Boolean: true shows "Yes" and false shows "No".
            valueStr = (Boolean) value ? "Yes" : "No";
        } else {
            valueStr = value == null ? "" : eventDataToHtml(value, EDGE_TEXT_MAX_WIDTH);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<<font point-size='9' color='#888899'>")
                .append(StringUtils.htmlSanitize(String.valueOf(topText), false))
                .append("</font>");
        // The second line is added only when the value text is not blank, so an event with no
        // value gets a caption alone.
        if(StringUtils.nonBlank(valueStr)) {
            sb.append("<br/><font color='#006688'>");
            sb.append(valueStr);
            sb.append("</font>");
        }
        sb.append(">");
        return sb.toString();
    }

    private boolean isBpBaseEvent(BEvent bEvent) {
        return JsUtils.getLibraryName(bEvent).filter(libName->"bp-base".equals(libName)).isPresent();
    }

}
