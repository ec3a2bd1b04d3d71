/*
 * Builds, on first call, one shared PrioritizedEventsESS whose prioritizer gives each event an
 * integer priority. Later calls return the same instance.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.events.EnvEvent;

public class TorrotroPrioritizedEss extends PrioritizedEventsESS {

    private static PrioritizedEventsESS INSTANCE = null;

    private TorrotroPrioritizedEss() {
    }

    public static EventSelectionStrategy get() {
        if (INSTANCE == null) {
            INSTANCE = new PrioritizedEventsESS();
            // EnvEvent gets 0. A NativeObject data with eventPriority uses that number. lib
            // "bp-base" gets 10 and "story-lines" gets 8. Everything else gets 5.
            INSTANCE.setPrioritizer(e -> {
                if ( e == null ) {
                    throw new IllegalArgumentException("Event e cannot be null");
                }

                // ENV events get priority 0
                if ( e instanceof EnvEvent ) {
                    return 0;
                }

                if ( e.getData() != null ) {
                    Object data = e.getData();
                    if ( data instanceof NativeObject ) {
                        Object priority = ((NativeObject) data).get("eventPriority");
                        if ( priority != null ) {
                            // An explicit eventPriority is checked before lib, so it overrides the
                            // library-based values; e.g. eventPriority 3 with lib "bp-base" yields
                            // 3.
                            return ((Number) priority).intValue();
                        }
                        Object lib = ((NativeObject) data).get("lib");
                        if ( (lib != null) && (lib.toString().equals("bp-base") ) ) {
                            return 10;
                        }
                        if ( (lib != null) && (lib.toString().equals("story-lines") ) ) {
                            return 8;
                        }
                    }
                }
                return 5;
            });

        }
        return INSTANCE;
    }

}
