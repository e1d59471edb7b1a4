/*
 * Handles incoming mail under the "Pictures" name by turning each image part into a picture
 * record. handleMessage matches the first From address to a person. parsePart then walks the MIME
 * tree depth-first and hands each image part to addPicture. addPicture inserts a pictures row,
 * writes the bytes to a file named after the new row id under the base path's pictures directory,
 * and makes a thumbnail. It also tags the picture with the mail subject and posts a news item for
 * the sender.
 */
package mosaic;

import db.DBConnection;

import email.MailHandler;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import web.Images;

public class PicturesMailHandler extends MailHandler {
    
    // INSTANCE VARIABLES
    
    private String m_base_file_path;
    
    // CONSTRUCTOR
    
    public PicturesMailHandler(String base_file_path) {
        super("Pictures");
        m_base_file_path = base_file_path;
    }
    
    // PRIVATE METHODS
    
    private void addPicture(String filename, String subject, InputStream input_stream, int people_id,
            DBConnection db) {
        // The row is inserted first because its generated id becomes the file name.
        int id = db.insert("pictures", "coho", "true");
        // Taking the later of the last '/' and the last '\' strips a path in either style. For
        // example, "C:\photos\cat.jpg" becomes "cat.jpg"; with no separator, -1 + 1 gives 0 and
        // the whole name is kept.
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        // Only the extension of the original name is kept. With id 42, "cat.jpg" becomes "42.jpg",
        // and a name with no dot becomes just "42".
        String new_filename = id + (name.lastIndexOf('.') == -1 ? "" : name.substring(name.lastIndexOf('.')));
        db.update(
            "pictures",
            "file='" + DBConnection.escape(new_filename) + "',_owner_=" + people_id,
            "id=" + id);
        // save picture
        try {
            String pictures_dir = m_base_file_path + "/pictures/";
            // try-with-resources closes both the part's stream and the file, even if copying
            // fails; the copy is one byte at a time until read returns -1.
            try (InputStream in = input_stream; FileOutputStream fos = new FileOutputStream(pictures_dir + new_filename)) {
                for (int b = in.read(); b != -1; b = in.read())
                    fos.write(b);
            }
            // The thumbnail is written into the same pictures directory, using the new file name
            // and a size of 150.
            Images.makeThumb(
                Images.load(pictures_dir + new_filename),
                pictures_dir, new_filename, 150, true);
            // add tag
            if (subject != null && subject.length() > 0)
                db.insert("pictures_pictures_tags", "pictures_id,pictures_tags_id", id + "," + getTagID(subject, db));
            // add news item
            db.insert(
                "news",
                "provider,item_id,people_id,coho",
                "'pictures'," + id + "," + people_id + ",true");
        } catch (FileNotFoundException e) {
            // I/O failures are rethrown unchecked; the pictures row inserted above is not removed.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    private int getTagID(String tag, DBConnection db) {
        tag = DBConnection.escape(tag);
        // -1 means the tag does not exist yet, so it is inserted and the new row's id is returned
        // instead.
        int id = db.lookupInt("pictures_tags", "id", "tag='" + tag + "'", -1);
        if (id == -1)
            id = db.insert("pictures_tags", "tag", "'" + tag + "'");
        return id;
    }

    // PUBLIC METHODS
    
    @Override
    public boolean handleMessage(MimeMessage message, DBConnection db) {
        try {
            int people_id = db.lookupInt(
                "people",
                "id",
                "email ILIKE '" + DBConnection.escape(((InternetAddress)message.getFrom()[0]).getAddress()) + "%'",
                -1);
            // An unknown sender stores nothing, but true is still returned, the same as when
            // pictures were saved.
            if (people_id != -1)
                parsePart(message, people_id, message.getSubject(), db);
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }
    
    private void parsePart(Part part, int people_id, String subject, DBConnection db) throws IOException {
        try {
            String type = part.getContentType().toLowerCase();
            // Multipart bodies are recursed into part by part, so images in nested multiparts are
            // found. Parts that are neither multipart nor image are ignored.
            if (type.startsWith("multipart")) {
                Multipart multipart = (Multipart)part.getContent();
                int n = multipart.getCount();
                for (int i = 0; i < n; i++)
                    parsePart(multipart.getBodyPart(i), people_id, subject, db);
            } else if (type.startsWith("image")) {
                addPicture(part.getFileName(), subject, part.getInputStream(), people_id, db);
            }
        } catch (MessagingException e) {
            throw new RuntimeException("WebMail.writePart", e);
        }
    }

}
