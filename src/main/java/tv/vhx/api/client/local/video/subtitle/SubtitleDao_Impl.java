/*
 * Stores and reads Subtitle rows in the SQLite table subtitles through Room. Writes go through one
 * insert-or-replace adapter and three reusable delete statements, and each write runs in its own
 * transaction on the calling thread. Reads turn each cursor row back into a Subtitle and rebuild
 * the two link columns into a SubtitleLinks through the shared LinkTypeConverter. all() queries at
 * once, while get and listByVideo bind their argument when called but only query when the returned
 * Single is subscribed.
 */
package tv.vhx.api.client.local.video.subtitle;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.video.subtitle.Subtitle;
import tv.vhx.api.models.video.subtitle.SubtitleLinks;

@SuppressWarnings("unchecked")
public final class SubtitleDao_Impl implements SubtitleDao {
  /**
   * Database that every statement and query in this class runs against; each write method opens
   * and closes its own transaction on it.
   */
  private final RoomDatabase db;

  /**
   * Built once in the constructor and shared by both save overloads.
   */
  private final EntityInsertionAdapter<Subtitle> insertionAdapterOfSubtitle;

  /**
   * One converter instance is used by the insert binding and by all three read paths, so link text
   * is written and read with the same conversion.
   */
  private final LinkTypeConverter linkTypeConverter = new LinkTypeConverter();

  /**
   * Each SharedSQLiteStatement hands out a compiled statement through acquire and takes it back
   * through release; every delete method pairs the two, with release in its finally block.
   */
  private final SharedSQLiteStatement preparedStmtOfDelete;

  private final SharedSQLiteStatement preparedStmtOfDeleteByVideo;

  private final SharedSQLiteStatement preparedStmtOfDeleteAll;

  public SubtitleDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfSubtitle = new EntityInsertionAdapter<Subtitle>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores a Subtitle whose id is 0 with a NULL id instead of 0. With OR
        // REPLACE, a row that clashes with an existing one on a unique key replaces it rather than
        // failing.
        return "INSERT OR REPLACE INTO `subtitles` (`id`,`videoId`,`label`,`language`,`languageCode`,`kind`,`_linkssrt`,`_linksvtt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Subtitle value) {
        // Bind positions 1 to 8 follow the column order in createQuery, so reordering the columns
        // there means reordering these binds too.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getVideoId());
        // Each nullable text field is bound as SQL NULL when absent rather than being passed to
        // bindString.
        if (value.getLabel() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLabel());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLanguage());
        }
        if (value.getLanguageCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLanguageCode());
        }
        if (value.getKind() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getKind());
        }
        // The links object is split across two columns. If one link converts to null, only its own
        // column is NULL.
        final SubtitleLinks _tmpLinks = value.getLinks();
        if (_tmpLinks != null) {
          final String _tmp;
          _tmp = linkTypeConverter.toString(_tmpLinks.getSrt());
          if (_tmp == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmp);
          }
          final String _tmp_1;
          _tmp_1 = linkTypeConverter.toString(_tmpLinks.getVtt());
          if (_tmp_1 == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmp_1);
          }
        } else {
          // A missing links object writes NULL to both columns. On reading, that gives back a null
          // links object, and so does a links object whose two links both converted to null.
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
      }
    };
    this.preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subtitles WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteByVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subtitles WHERE videoId = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM subtitles";
        return _query;
      }
    };
  }

  @Override
  public void save(final Subtitle subtitle) {
    db.assertNotSuspendingTransaction();
    // endTransaction in the finally block rolls back when insert throws before
    // setTransactionSuccessful, so a failed save leaves no partial row.
    db.beginTransaction();
    try {
      insertionAdapterOfSubtitle.insert(subtitle);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void save(final Subtitle... subtitles) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All subtitles are inserted in one transaction, so a failure on any of them rolls back the
      // whole batch. An empty array commits nothing.
      insertionAdapterOfSubtitle.insert(subtitles);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final long subtitleId) {
    db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released after it ends, still
    // inside the finally block, so it goes back to the shared slot even if the delete throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The query has a single placeholder, so the id always binds at index 1.
    _stmt.bindLong(_argIndex, subtitleId);
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteByVideo(final long videoId) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByVideo.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, videoId);
    db.beginTransaction();
    try {
      // Removes every subtitle of the video. If no row matches, nothing changes and no error is
      // raised.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfDeleteByVideo.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // Nothing is bound, because this query has no placeholder.
    final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Subtitle> all() {
    final String _sql = "SELECT * from subtitles";
    // Zero arguments are declared for the pooled query object, which is released in the finally
    // block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop. A renamed or missing column
      // throws here instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfLinksSrt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linkssrt");
      final int _cursorIndexOfLinksVtt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linksvtt");
      // Capacity comes from the row count. An empty table gives an empty list, never null.
      final List<Subtitle> _result = new ArrayList<Subtitle>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Subtitle _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpVideoId;
        _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        final String _tmpLanguageCode;
        _tmpLanguageCode = _cursor.getString(_cursorIndexOfLanguageCode);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final SubtitleLinks _tmpLinks;
        // A links object is built when at least one link column is non-null. For example, srt text
        // with a NULL vtt gives SubtitleLinks(toLink(srt), toLink(null)). Two NULL columns give a
        // null links object.
        if (_cursor.isNull(_cursorIndexOfLinksSrt) && _cursor.isNull(_cursorIndexOfLinksVtt)) {
          _tmpLinks = null;
        } else {
          final Link _tmpSrt;
          final String _tmp;
          _tmp = _cursor.getString(_cursorIndexOfLinksSrt);
          _tmpSrt = linkTypeConverter.toLink(_tmp);
          final Link _tmpVtt;
          final String _tmp_1;
          _tmp_1 = _cursor.getString(_cursorIndexOfLinksVtt);
          _tmpVtt = linkTypeConverter.toLink(_tmp_1);
          _tmpLinks = new SubtitleLinks(_tmpSrt,_tmpVtt);
        }
        _item = new Subtitle(_tmpId,_tmpVideoId,_tmpLabel,_tmpLanguage,_tmpLanguageCode,_tmpKind,_tmpLinks);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the query object are freed here, whether the mapping finished or
      // threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Single<Subtitle> get(final long subtitleId) {
    final String _sql = "SELECT * FROM subtitles WHERE id = ?";
    // The id is bound now, so the Single always queries for the id passed to this call, whenever
    // it is subscribed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, subtitleId);
    // The callable runs once per subscription. Each run reuses the same bound query object.
    return RxRoom.createSingle(new Callable<Subtitle>() {
      @Override
      public Subtitle call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfLinksSrt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linkssrt");
          final int _cursorIndexOfLinksVtt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linksvtt");
          final Subtitle _result;
          // Only the first row is read; any further rows are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final String _tmpLanguageCode;
            _tmpLanguageCode = _cursor.getString(_cursorIndexOfLanguageCode);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final SubtitleLinks _tmpLinks;
            if (_cursor.isNull(_cursorIndexOfLinksSrt) && _cursor.isNull(_cursorIndexOfLinksVtt)) {
              _tmpLinks = null;
            } else {
              final Link _tmpSrt;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfLinksSrt);
              _tmpSrt = linkTypeConverter.toLink(_tmp);
              final Link _tmpVtt;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfLinksVtt);
              _tmpVtt = linkTypeConverter.toLink(_tmp_1);
              _tmpLinks = new SubtitleLinks(_tmpSrt,_tmpVtt);
            }
            _result = new Subtitle(_tmpId,_tmpVideoId,_tmpLabel,_tmpLanguage,_tmpLanguageCode,_tmpKind,_tmpLinks);
          } else {
            _result = null;
          }
          // With no matching row, the Single fails with EmptyResultSetException instead of
          // emitting null, so subscribers must handle that error case.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Subtitle>> listByVideo(final long videoId) {
    final String _sql = "SELECT * FROM subtitles WHERE videoId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    return RxRoom.createSingle(new Callable<List<Subtitle>>() {
      @Override
      public List<Subtitle> call() throws Exception {
        // Each subscription runs a fresh query, so the list reflects the table at subscription
        // time, not at the time listByVideo was called.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfLinksSrt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linkssrt");
          final int _cursorIndexOfLinksVtt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linksvtt");
          final List<Subtitle> _result = new ArrayList<Subtitle>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Subtitle _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final String _tmpLanguageCode;
            _tmpLanguageCode = _cursor.getString(_cursorIndexOfLanguageCode);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final SubtitleLinks _tmpLinks;
            // The same null rule as the other readers: a links object is built only when at least
            // one link column holds a value.
            if (_cursor.isNull(_cursorIndexOfLinksSrt) && _cursor.isNull(_cursorIndexOfLinksVtt)) {
              _tmpLinks = null;
            } else {
              final Link _tmpSrt;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfLinksSrt);
              _tmpSrt = linkTypeConverter.toLink(_tmp);
              final Link _tmpVtt;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfLinksVtt);
              _tmpVtt = linkTypeConverter.toLink(_tmp_1);
              _tmpLinks = new SubtitleLinks(_tmpSrt,_tmpVtt);
            }
            _item = new Subtitle(_tmpId,_tmpVideoId,_tmpLabel,_tmpLanguage,_tmpLanguageCode,_tmpKind,_tmpLinks);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the query object stays alive for later subscriptions
          // and is released in finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
