/*
 * Stamps a logo behind every page of a PDF and writes the result to a new file. It reads the input
 * file fully into memory and loads the logo from the classpath resource Watermark.pdf. It builds a
 * one-page document whose page boxes match the source's first page, and draws the logo's first
 * page there, scaled and offset from the lower-left corner. PDFBox's Overlay then places that page
 * beneath every source page, and the merged document is saved to the output path.
 */
package torrotro.watermark;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;

public class Overlayer {
    /**
     * Fraction of the page width and height used to push the logo in from the lower-left corner;
     * on a 612 by 792 page it gives offsets of 6.12 and 7.92.
     */
    static final float BL_OFFSET = 0.01f;
    private final Path in;
    private final Path out;

    public Overlayer(Path in, Path out) {
        this.in = in;
        this.out = out;
    }

    public void overlay() throws IOException {
        PDDocument logoDoc = null;
        PDDocument doc = null;
        try (PDDocument sourceDoc = PDDocument.load(Files.readAllBytes(in))) {

            PDPage source = sourceDoc.getPage(0);

            try (InputStream in_logo = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("Watermark.pdf")) {
                logoDoc = PDDocument.load(in_logo);
            }
            PDPage logo = logoDoc.getPage(0);

            doc = new PDDocument();
            // The smaller ratio lets the logo fit both dimensions, and the 0.3 factor below
            // shrinks it further; a 612 by 792 page with a 200 by 100 logo gives min(7.92, 3.06)
            // times 0.3, about 0.918.
            float h_ratio = source.getMediaBox().getHeight() / logo.getMediaBox().getHeight();
            float w_ratio = source.getMediaBox().getWidth() / logo.getMediaBox().getWidth();
            float ratio = Math.min(h_ratio, w_ratio);

            ratio *= 0.3f;// preserves some margins

            // Every box is copied from the source's first page only, so the same overlay page is
            // used for all source pages whatever their sizes.
            PDPage page = new PDPage();
            page.setArtBox(source.getArtBox());
            page.setBleedBox(source.getBleedBox());
            page.setCropBox(source.getCropBox());
            page.setMediaBox(source.getMediaBox());
            page.setTrimBox(source.getTrimBox());

            doc.addPage(page);

            try (PDPageContentStream contentStream = new PDPageContentStream(doc, page)) {
                LayerUtility layerUtility = new LayerUtility(doc);
                PDFormXObject form = layerUtility.importPageAsForm(logoDoc, logo);

                contentStream.saveGraphicsState();

                PDRectangle mediabox = page.getMediaBox();
                float x_offset = mediabox.getWidth() * BL_OFFSET;
                float y_offset = mediabox.getHeight() * BL_OFFSET;

                Matrix m = Matrix.getScaleInstance(ratio, ratio);
                // Concatenate premultiplies, so the translation is applied before the scale and
                // the offset is itself scaled by ratio: 6.12 times 0.918 puts the logo about 5.6
                // units in.
                m.concatenate(Matrix.getTranslateInstance(x_offset, y_offset));

                contentStream.transform(m);
                contentStream.drawForm(form);

                contentStream.restoreGraphicsState();
            }
            // Metadata is set on the source document because Overlay returns that same document,
            // so the values end up in the saved file.
            addDocumentData(sourceDoc);
            try (Overlay overlay = new Overlay()) {
                overlay.setInputPDF(sourceDoc);
                overlay.setOverlayPosition(Overlay.Position.BACKGROUND);
                // Placing the one-page document as the overlay for all pages, in the background
                // position, puts the logo under each page's own content.
                overlay.setAllPagesOverlayPDF(doc);

                overlay.overlay(Collections.emptyMap()).save(out.toFile());
            }
        } finally {
            // Both helper documents are closed here and not with try-with-resources, because they
            // must stay open until the overlay has been saved; sourceDoc is closed by its own try.
            if (logoDoc != null)
                logoDoc.close();
            if (doc != null)
                doc.close();
        }
    }

    /**
     * Sets the creation date to now, fixed creator and producer strings, and the author to the
     * JVM's user.name property.
     */
    private void addDocumentData(PDDocument sourceDoc) {
        PDDocumentInformation pdd = sourceDoc.getDocumentInformation();
        pdd.setCreationDate(Calendar.getInstance());
        pdd.setCreator("Acmeware");
        pdd.setProducer("Acmeware Toolset");

        pdd.setAuthor(System.getProperty("user.name"));
    }
}
