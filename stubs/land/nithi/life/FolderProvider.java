/*
 * Stand-in for the system's documents provider behind the document tree picker: one tree,
 * "folder", over a plain local folder whose files are its child documents (document id = display
 * name). It answers only what the app's Data Folder reaches: the children, single documents,
 * createDocument and openDocument. install() registers it with Robolectric, as the picker's host.
 */
package land.nithi.life;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;

public class FolderProvider extends DocumentsProvider {
    static final String AUTHORITY = "land.nithi.life.folder", ROOT = "folder";

    static File folder(Context context) {
        File folder = new File(context.getDataDir(), "shared folder");
        folder.mkdirs();
        return folder;
    }

    /** Registers the provider and returns the tree Uri that the picker hands back. */
    static Uri install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(new Resolver(Robolectric.buildContentProvider(FolderProvider.class).create(info).get())).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    /**
     * Robolectric's resolver calls a provider's pre-Android-O query form, which DocumentsProvider
     * refuses; a device's resolver hands the query on as a Bundle, as this adapter does.
     */
    static final class Resolver extends ContentProvider {
        final FolderProvider documents;

        Resolver(FolderProvider documents) {
            this.documents = documents;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            // getType is not passed on and gives null, unlike DocumentsProvider, which answers a
            // document's MIME type.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    File file(String documentId) {
        return ROOT.equals(documentId) ? folder(getContext()) : new File(folder(getContext()), documentId);
    }

    static void addRow(MatrixCursor cursor, String[] projection, String documentId) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Only the id and display-name columns get a value, and both hold the file name; MIME
        // type, flags and size stay null, where a real documents provider fills them in.
        for (String column : projection) row.add(column.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) || column.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? documentId : null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // This stub lists no roots, unlike a device's documents provider, which returns a row for
        // each root it serves.
        return new MatrixCursor(projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        addRow(cursor, projection, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] names = file(parentDocumentId).list();
        if (names != null) for (String name : names) addRow(cursor, projection, name);
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return ROOT.equals(parentDocumentId) && file(documentId).exists();
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            if (!file(displayName).createNewFile()) throw new FileNotFoundException(displayName + " exists.");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
