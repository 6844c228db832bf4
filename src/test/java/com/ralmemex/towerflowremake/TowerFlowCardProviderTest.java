/*
 * Checks that the card provider under the cards authority serves a file written to the cache's
 * cards folder. It builds the file's content URI, reads the bytes back through the resolver, and
 * checks the reported MIME type and the name and size returned by a query. It also checks that a
 * file outside that folder gets no URI.
 */
package com.ralmemex.towerflowremake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TowerFlowCardProviderTest {
  private static final String AUTHORITY = "com.ralmemex.towerflowremake.cards";

  @Test
  public void sharesCardFilesAndRefusesOthers() throws Exception {
    Robolectric.setupContentProvider(TowerFlowCardProvider.class);
    Context context = RuntimeEnvironment.getApplication();
    // The file must sit under cache/cards, and the URI path asserted below repeats that folder and
    // name.
    File card = new File(context.getCacheDir(), "cards/tower.png");
    card.getParentFile().mkdirs();
    byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    Files.write(card.toPath(), bytes);

    Uri uri = FileProvider.getUriForFile(context, AUTHORITY, card);
    assertEquals("content://" + AUTHORITY + "/cards/tower.png", uri.toString());
    ContentResolver resolver = context.getContentResolver();
    try (InputStream stream = resolver.openInputStream(uri)) {
      assertArrayEquals(bytes, stream.readAllBytes());
    }
    // The provider is expected to report image/png for this .png file.
    assertEquals("image/png", resolver.getType(uri));
    // A query with no projection is expected to return a row holding the display name and the
    // exact count of bytes written above (7).
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("tower.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }

    // The files dir is not a root shared under this authority, so getUriForFile throws even though
    // this file was never created.
    File outside = new File(context.getFilesDir(), "tower.png");
    assertThrows(
        IllegalArgumentException.class,
        () -> FileProvider.getUriForFile(context, AUTHORITY, outside));
  }
}
