/*
 * Stamps one or more signature images onto every page of an existing PDF and saves it back to the
 * same file. For each page it first draws a PNG loaded from the classpath, then every image file
 * passed to the constructor, all at the same point near the page's top-left corner. addImageToPage
 * decodes an image and appends a drawing stream to the page, and getScaleImage sizes the image to
 * a fraction of the page's art box height. The creator and creation date in the metadata are
 * updated before drawing.
 */
package torrotro.watermark;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import torrotro.Main;

public class Watermark {


    private static final String defaultSignature = "freeMarkerTemplates/img/logo.png";
    /**
     * The negative y is used in a y-flipped coordinate space, so it means 10 units down from the
     * page's top edge.
     */
    private static final Point defaultSignatureLocation = new Point(10, -10);
    private final List<String> signatures = new ArrayList<>();

    public Watermark(String... signatures) {
        this.signatures.addAll(Arrays.asList(signatures));
    }

    public void watermarkPDF(File pdf) throws IOException {
        try (PDDocument document = PDDocument.load(Files.readAllBytes(pdf.toPath()))) {
            updatePdfDetails(document);
            for (PDPage page : document.getPages()) {
                // The resource is reopened for each page because ImageIO.read consumes the stream.
                // If it cannot be found, an error is logged and the page still gets the other
                // signatures.
                try (InputStream defaultProvengoSignature = getDefaultProvengoSignature()) {
                    if (defaultProvengoSignature != null)
                        addImageToPage(document, page, (int) defaultSignatureLocation.getX(), (int) defaultSignatureLocation.getY(), defaultProvengoSignature);
                    else
                        Main.log.error("Fail to load Acmeware signature");
                }
                for (String signature : signatures) {
                    // Each value is used as a file path. A missing file throws an IOException,
                    // which is wrapped below, and the document is not saved.
                    try (FileInputStream signatureStream = new FileInputStream(signature)) {
                        addImageToPage(document, page, (int) defaultSignatureLocation.getX(), (int) defaultSignatureLocation.getY(), signatureStream);
                    }
                }
            }

            // Saving to the same file overwrites the input. This works because the document was
            // loaded from bytes read in advance, not from the open file.
            document.save(pdf);
        } catch (IOException ioException) {
            // All I/O failures are rethrown as one IOException whose message holds the cause's
            // message, with the original kept as the cause.
            throw new IOException("Fail to add signature file because " + ioException.getMessage(), ioException);
        }
    }

    private static InputStream getDefaultProvengoSignature() {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(defaultSignature);

    }

    /**
     * Opens an appending, compressed content stream, so earlier page content and earlier
     * signatures are kept underneath.
     */
    private void addImageToPage(PDDocument document, PDPage page, int x, int y, InputStream inputStreamImage) throws IOException {
        BufferedImage image = ImageIO.read(inputStreamImage);
        PDImageXObject pdImageXObject = LosslessFactory.createFromImage(document, image);
        PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
        float scale = getScaleImage(page, image);
        PDPageContentStream contentStream = new PDPageContentStream(
                document, page, PDPageContentStream.AppendMode.APPEND, true);
        contentStream.saveGraphicsState();
        contentStream.setGraphicsStateParameters(graphicsState);
        // With y flipped, the image's bottom edge is drawn at y minus its scaled height. With an
        // art box 792 high and a 400-pixel image, the scale is 0.396 and the image covers page y
        // from 10 to about 168.4.
        contentStream.transform(Matrix.getScaleInstance(1, -1));
        contentStream.drawImage(pdImageXObject, x, y - image.getHeight() * scale, pdImageXObject.getWidth() * scale, pdImageXObject.getHeight() * scale);
        contentStream.restoreGraphicsState();
        contentStream.close();
    }

    /**
     * The image height becomes 20% of the art box height, and the caller applies the same factor
     * to its width so the aspect ratio is kept.
     */
    private Float getScaleImage(PDPage page, BufferedImage image) {
        float desiredRatio = 0.2f;
        return desiredRatio * page.getArtBox().getHeight() / image.getHeight();

    }


    private static void updatePdfDetails(PDDocument sourceDoc) {
        PDDocumentInformation pdd = sourceDoc.getDocumentInformation();
        pdd.setCreationDate(Calendar.getInstance());
        pdd.setCreator("Acmeware");
    }
}
