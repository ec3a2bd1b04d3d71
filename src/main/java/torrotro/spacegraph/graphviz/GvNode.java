package torrotro.spacegraph.graphviz;

/**
 * A GraphViz node.
 *
 */
public class GvNode extends GvObject<GvNode> {

    /** Node shapes, named as dot names them. */
    public enum Shape {
        /**
         * The names are written as they are, so their case matters (Mdiamond).
         */
        point, circle, oval, hexagon, octagon, house, invhouse, Mdiamond, note
    }

    /** Node styles, named as dot names them. */
    public enum Style {
        filled
    }

    private final String id;

    public GvNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public GvNode shape(Shape shape) {
        return add("shape", shape.name());
    }

    public GvNode peripheries(int count) {
        return add("peripheries", Integer.toString(count));
    }

    public GvNode style(Style style) {
        return add("style", style.name());
    }

    @Override
    protected String dotElementCode() {
        return GVUtils.sanitizeId(id);
    }
}
