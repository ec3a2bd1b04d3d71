/*
 * Labels each edge whose event is a SeleniumEvent with an HTML label. The label lists the session,
 * the event name without its bracketed suffix, the selectors and one field specific to the event
 * type. Graph and node attributes are left unchanged.
 */
package torrotro.spacegraph.stylers;

import java.util.HashMap;

import torrotro.libraries.selenium.events.AssertText;
import torrotro.libraries.selenium.events.PutPropertyInDom;
import torrotro.libraries.selenium.events.SelectByValue;
import torrotro.libraries.selenium.events.SelectByVisibleText;
import torrotro.libraries.selenium.events.SeleniumEvent;
import torrotro.libraries.selenium.events.Sleep;
import torrotro.libraries.selenium.events.WriteText;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class SeleniumStyler implements Styler {
    /**
     * The secondary colour is used for the session, selector and extra lines; the primary colour
     * is used only for the event name.
     */
    final static String SECONDARY = "#49AAFF";
    final static String PRIMARY = "#0087E5";

    @Override
    public void style(GvGraph stateSpaceAttributes) {
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(
        GvNode nodeAttributes) {
        return NULL_NODE_VISITOR;
    }


    @Override
    public StateSpaceEdge.Visitor visitorWith(
        GvEdge attributes) {
        return bEventEdge -> {
            // The instanceof test also skips edges with a null event.
            if (bEventEdge.getBEvent() instanceof SeleniumEvent) {
                attributes.label(this.getSeleniumLabel((SeleniumEvent) bEventEdge.getBEvent()));
            }
        };
    }

    private String getSeleniumLabel(SeleniumEvent event) {
        StringBuilder sb = new StringBuilder();
        // Keeps the text before the first "[", so "Click[#btn]" gives "Click". A name without "["
        // is unchanged.
        String name = event.getName().split("\\[")[0];

        sb.append("<");
        // String.valueOf turns a null session into the text "null".
        sb.append("<font point-size='9' color='").append(SECONDARY).append("'>").append(StringUtils.htmlSanitize(String.valueOf(event.getSession()), true)).append("</font>");
        sb.append("<br/>");
        sb.append("<font point-size='10' color='").append(PRIMARY).append("'>").append(StringUtils.htmlSanitize(name, true)).append("</font>");

        // The selector line is omitted if any selector is blank. An empty selector list passes
        // noneMatch and still gets a line.
        if (event.getSelectors().stream().noneMatch(StringUtils::isBlank)) { // No point to show empty selectors
            sb.append("<br/><font point-size='9' color='").append(SECONDARY).append("'>").append(StringUtils.htmlSanitize(StringUtils.listToString(event.getSelectors()), true)).append("</font>");
        }

        // The branches are exclusive, so the map holds at most one entry; the loop below still
        // handles several.
        var extraData = new HashMap<String, String>();
        if (event instanceof AssertText){
            extraData.put("expected", ((AssertText) event).getExpectedValueTemplate());
        } else if (event instanceof PutPropertyInDom){
            extraData.put("property", ((PutPropertyInDom) event).getProperty());
        } else if (event instanceof SelectByValue){
            extraData.put("value", ((SelectByValue) event).getValue());
        } else if (event instanceof SelectByVisibleText){
            extraData.put("text", ((SelectByVisibleText) event).getText());
        } else if (event instanceof Sleep){
            // A Sleep duration reads as, for example, "500 msec".
            extraData.put("duration", ((Sleep) event).getMilliseconds() + " msec");
        } else if (event instanceof WriteText){
            extraData.put("text", ((WriteText) event).getText());
        }
        if (!extraData.isEmpty()) {
            sb.append("<br/><font point-size='9' color='").append(SECONDARY).append("'>");
            int cnt = extraData.size();
            for (var ent: extraData.entrySet()) {
                sb.append(ent.getKey()).append(": ");
                if (ent.getValue() != null) {
                    // The value is wrapped at the edge width with newlines before sanitizing. The
                    // key is a fixed literal and is not sanitized.
                    sb.append(StringUtils.htmlSanitize(StringUtils.hyphenate(ent.getValue(), EDGE_TEXT_MAX_WIDTH, "\n"), true));
                } else {
                    sb.append("null");
                }
                // cnt counts down so that a <br/> goes between entries but not after the last one.
                if (--cnt > 0) sb.append("<br/>");
            }
            sb.append("</font>");
        }
        sb.append(">");
        return sb.toString();
    }
}
