/*
 * Styles edges whose event data has the string "story-lines" as "lib". Each session gets a colour
 * the first time it is seen. The edge label is a rounded HTML table in that colour showing the
 * session name, marked "action start" or "action end" for session start and end events. High-level
 * events get font size 12 and others 6. Session colours live in a map on the styler, so which
 * colour a session gets depends on the order in which edges are visited.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class StorylinesStyler implements Styler {
    /**
     * Maps each session name to its colour and grows by one entry per new session.
     */
    private final HashMap<String, Color> sessionsColors;

    public StorylinesStyler(BProgramStateSpace stateSpace) {
         sessionsColors = new HashMap<>();
    }

    @Override
    public void style(GvGraph stateSpaceAttributes) {

    }

    @Override
    public StateSpaceNode.Visitor visitorWith(
        GvNode attributes) {
        return NULL_NODE_VISITOR;
    }

    private String getNodeColor(BEvent event) {
        String session = getSessionName(event);
        // The index is the map size before insertion, so the first session gets getHSV(0) and the
        // second getHSV(1). For a known session the computed colour is discarded.
        var hsv = getHSV(sessionsColors.size());
        sessionsColors.putIfAbsent(session, hsv);
        return getHexColor(sessionsColors.get(session));
    }

    private String getEdgeLabel(BEvent event, String color) {
        var maybeData = BpHelper.getEventData(event);
        if (maybeData.isPresent()) {
            var sessionName = StringUtils.hyphenate(getSessionName(event), EDGE_TEXT_MAX_WIDTH, "\n");
            String label;
            if (isStartSessionEvent(event)) {
                label = sessionName + "\naction start";
            } else if (isEndSessionEvent(event)) {
                label = sessionName + "\naction end";
            } else {
                label = sessionName;
            }
            return getStyledLabel(color, label);
        }
        return "";
    }

    /**
     * Looks up "name" first (start session events), then the "name" inside the "session" map. It
     * gives "no-name" if that value is null, "??" if there is no session key, and "" if the event
     * has no data.
     */
    private String getSessionName(BEvent evt) {
        var maybeData = BpHelper.getEventData(evt);
        if (maybeData.isPresent()) {
            var data = maybeData.get();
            if (data.containsKey("name")) { // In start session event
                return data.get("name").toString();
            }
            if (data.containsKey("session")) {
                var nameOpt = ((Map) data.get("session")).get("name");
                return nameOpt != null? nameOpt.toString():"no-name";
            } else {
                return "??";
            }
        }
        return "";
    }

    /**
     * One colour is used for both border and background. The label is sanitized here, after
     * hyphenation has inserted its newlines.
     */
    private static String getStyledLabel(String color, String label) {
        return String.format("<<table border='1' cellborder='1' cellspacing='2' style='rounded' color='%s'>" +
                                 "<tr><td style='rounded' bgcolor='%s'>%s</td></tr>" +
                                 "</table>>",
                             color, color, StringUtils.htmlSanitize(label, true));
    }

    @Override
    public StateSpaceEdge.Visitor visitorWith(
        GvEdge attributes) {
        return bEventEdge -> {
            var event = bEventEdge.getBEvent();
            if (isStoryLineEvent(event)) {
                NativeObject data = (NativeObject)event.getData();
                Object highLevel = data != null? data.get("highLevel"):null;
                // Only a Boolean true counts, so a string "true" gives the small font.
                boolean isHighLevel = (highLevel != null) && highLevel.equals(true);
                attributes.fontSize(isHighLevel ? 12 : 6);
                var color = getNodeColor(event);
                attributes.label(getEdgeLabel(event, color)).fillColor(color);
            }
        };
    }

    private static boolean isStoryLineEvent(BEvent bEvent) {
        return BpHelper.getEventData(bEvent).map(data -> data.get("lib"))
                       .filter(lib -> lib instanceof String)
                       .map(lib -> (String)lib)
                       .filter("story-lines"::equals).isPresent();
    }

    private static boolean isStartSessionEvent(BEvent bEvent) {
        return bEvent.getName().startsWith("StartSession");
    }

    private static boolean isEndSessionEvent(BEvent bEvent) {
        return bEvent.getName().startsWith("EndOfAction");
    }

    private String getHexColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static Color getHSV(int index) {
        // Hue steps by 59 degrees from 200. By operator precedence, saturation adds (11*index mod
        // 90) to 12 and brightness subtracts (7*index mod 30) from 95. Index 0 gives H 200, S 12,
        // V 95, and index 1 gives 259, 23, 88.
        float hue = (200 + (index * 59)) % 360;
        float saturation = 12 + 11 * index % 90f;
        float brightness = 95 - 7 * index % 30f;
        return getRGBColor(hue, saturation / 100, brightness / 100);
    }

    public static List<Color> showColorsRainbow(int size) {
        var colors = new ArrayList<Color>();
        for (int i = 0; i < size; i++) {
            colors.add(getHSV(i));
        }
        return colors;
    }

    /**
     * Converts HSV with H in degrees and S, V in 0..1. M is the largest channel, m the smallest
     * and z + m the middle one, placed by the 60-degree sector of H. For H 200, S 0.12, V 0.95
     * this gives M 242.25, m 213.18 and z 19.38, so the channels are 213.18, 232.56 and 242.25,
     * which is #d5e9f2.
     */
    public static Color getRGBColor(float H, float S, float V) {
        float M = 255 * V;
        float m = M * (1 - S);
        float z = (M - m) * (1 - Math.abs((H / 60) % 2 - 1));
        // Hue sector 0-60 is the default
        float R = M;
        float G = z + m;
        float B = m;
        if (60 <= H && H < 120) {
            R = z + m;
            G = M;
            B = m;
        } else if (120 <= H && H < 180) {
            R = m;
            G = M;
            B = z + m;
        } else if (180 <= H && H < 240) {
            R = m;
            G = z + m;
            B = M;
        } else if (240 <= H && H < 300) {
            R = z + m;
            G = m;
            B = M;
        } else if (300 <= H && H < 360) {
            R = M;
            G = m;
            B = z + m;
        }
        // Color's float constructor needs values in 0..1, so the channels are scaled down from
        // 0..255.
        R = Math.abs(R / 255);
        G = Math.abs(G / 255);
        B = Math.abs(B / 255);
        return new Color(R, G, B);
    }

}
