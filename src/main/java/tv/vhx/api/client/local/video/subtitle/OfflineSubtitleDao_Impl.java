/*
 * Maps offline subtitle records to and from the offline_subtitles table through Room. Writes bind
 * each OfflineSubtitle to a twelve-column INSERT OR REPLACE, and deletes reuse two prepared
 * statements; all writes run inside a database transaction. Reads are deferred RxJava Singles: the
 * SQL and its arguments are bound when the method is called, but the cursor is opened and read
 * only when the Single runs its callable. Every read rebuilds objects the same way: it resolves
 * the column indexes, passes the two link columns through the shared LinkTypeConverter, and then
 * applies the download statuses and file paths with setters after construction.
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
import tv.vhx.api.models.video.subtitle.OfflineSubtitle;
import tv.vhx.api.models.video.subtitle.SubtitleLinks;

public final class OfflineSubtitleDao_Impl implements OfflineSubtitleDao {
  /**
   * Database that every statement and query here runs against; it also supplies the transaction
   * calls used by the write methods.
   */
  private final RoomDatabase __db;

  /**
   * Turns one or more OfflineSubtitle objects into executions of the INSERT OR REPLACE statement
   * that is defined in the constructor.
   */
  private final EntityInsertionAdapter<OfflineSubtitle> __insertionAdapterOfOfflineSubtitle;

  /**
   * Single converter instance that every method shares, both to turn the srt and vtt Link values
   * into column strings and to turn those strings back into Link objects.
   */
  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  /**
   * Reusable DELETE-by-id statement; delete must acquire it and then release it so that it goes
   * back to the pool.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Reusable DELETE statement with no WHERE clause, so it clears the whole table; deleteAll
   * acquires it and then releases it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds the insertion adapter and the two shared delete statements once, against the given
   * database, so that later calls only bind values and execute.
   */
  public OfflineSubtitleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineSubtitle = new EntityInsertionAdapter<OfflineSubtitle>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a save that conflicts with an existing row on a unique key overwrite
        // that row instead of failing. The placeholder order here must match the bind indexes
        // below, 1 to 12.
        return "INSERT OR REPLACE INTO `offline_subtitles` (`srtDownloadStatus`,`vttDownloadStatus`,`srtPath`,`vttPath`,`id`,`offlineVideoId`,`label`,`language`,`languageCode`,`kind`,`_linkssrt`,`_linksvtt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineSubtitle value) {
        // The two download statuses and the id fields are primitive longs, so they are bound
        // directly with no null check. The string fields each bind SQL NULL when their value is
        // null.
        stmt.bindLong(1, value.getSrtDownloadStatus());
        stmt.bindLong(2, value.getVttDownloadStatus());
        if (value.getSrtPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSrtPath());
        }
        if (value.getVttPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVttPath());
        }
        // Index 6 fills the offlineVideoId column from getVideoId, so the property name and the
        // column name differ.
        stmt.bindLong(5, value.getId());
        stmt.bindLong(6, value.getVideoId());
        if (value.getLabel() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLabel());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLanguage());
        }
        if (value.getLanguageCode() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLanguageCode());
        }
        if (value.getKind() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getKind());
        }
        // The nested links object is split into two columns, _linkssrt and _linksvtt, and each
        // Link is converted to a string on its own. If the converter returns null for one side,
        // only that column is stored as NULL.
        final SubtitleLinks _tmpLinks = value.getLinks();
        if (_tmpLinks != null) {
          final String _tmp = __linkTypeConverter.toString(_tmpLinks.getSrt());
          if (_tmp == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmp);
          }
          final String _tmp_1 = __linkTypeConverter.toString(_tmpLinks.getVtt());
          if (_tmp_1 == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmp_1);
          }
        } else {
          // With no links object, both link columns are NULL. The read path turns the case where
          // both are NULL back into null links, so a SubtitleLinks whose two sides both convert to
          // null also reads back as null.
          stmt.bindNull(11);
          stmt.bindNull(12);
        }
      }
    };
    // Parameterized delete of a single row; the id is bound at index 1 each time the statement is
    // acquired.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offline_subtitles WHERE id = ?";
        return _query;
      }
    };
    // Removes every row in offline_subtitles.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offline_subtitles";
        return _query;
      }
    };
  }

  /**
   * Upserts one subtitle inside its own transaction. Because setTransactionSuccessful is reached
   * only if the insert does not throw, a failed insert is rolled back when endTransaction runs.
   */
  @Override
  public void save(final OfflineSubtitle offlineSubtitle) {
    // This check runs before the transaction starts, so a call made from inside a suspending
    // transaction is rejected before anything is written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineSubtitle.insert(offlineSubtitle);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Upserts all of the given subtitles in one transaction, so either every row is written or, if
   * any insert throws, none are. An empty array opens and commits a transaction that changes
   * nothing.
   */
  @Override
  public void save(final OfflineSubtitle... offlineSubtitles) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineSubtitle.insert(offlineSubtitles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose id column equals offlineSubtitleId. An id that matches no row still
   * commits, with zero rows affected.
   */
  @Override
  public void delete(final long offlineSubtitleId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins, and it is released only
    // in the finally block, after endTransaction. This returns the shared statement to the pool
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, offlineSubtitleId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Empties the table inside a transaction, using the same acquire, execute and release pattern as
   * delete, but with no arguments to bind.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns a Single that emits the subtitle with the given id. If no row matches, the Single
   * fails with EmptyResultSetException instead of emitting null. The query is bound now, but it
   * runs only when the Single is subscribed.
   */
  @Override
  public Single<OfflineSubtitle> get(final long offlineSubtitleId) {
    final String _sql = "SELECT * FROM offline_subtitles WHERE id = ?";
    // Takes a pooled query object with room for one argument; the id is bound at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offlineSubtitleId);
    // Each subscription runs call again, so subscribing twice opens two cursors over the same
    // bound query.
    return RxRoom.createSingle(new Callable<OfflineSubtitle>() {
      @Override
      public OfflineSubtitle call() throws Exception {
        // Runs the query directly on the calling thread of the subscription. Passing false means
        // no cancellation signal is attached.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query, before any row is read. If a
          // column were missing, getColumnIndexOrThrow would throw and the Single would fail.
          final int _cursorIndexOfSrtDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "srtDownloadStatus");
          final int _cursorIndexOfVttDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vttDownloadStatus");
          final int _cursorIndexOfSrtPath = CursorUtil.getColumnIndexOrThrow(_cursor, "srtPath");
          final int _cursorIndexOfVttPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vttPath");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineVideoId");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfSrt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linkssrt");
          final int _cursorIndexOfVtt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linksvtt");
          final OfflineSubtitle _result;
          // Only the first row is read. Since id is matched exactly, a second matching row would
          // be ignored.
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
            // Links are null only when both link columns are NULL. If just one is NULL, a
            // SubtitleLinks is still built, and the NULL side goes through toLink as a null
            // string.
            if (_cursor.isNull(_cursorIndexOfSrt) && _cursor.isNull(_cursorIndexOfVtt)) {
              _tmpLinks = null;
            } else {
              final Link _tmpSrt;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfSrt);
              _tmpSrt = __linkTypeConverter.toLink(_tmp);
              final Link _tmpVtt;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfVtt);
              _tmpVtt = __linkTypeConverter.toLink(_tmp_1);
              _tmpLinks = new SubtitleLinks(_tmpSrt,_tmpVtt);
            }
            // The constructor takes only the identifying and descriptive fields. The download
            // statuses and file paths are applied afterward with setters, which keeps them in step
            // with what bind wrote at indexes 1 to 4.
            _result = new OfflineSubtitle(_tmpId,_tmpVideoId,_tmpLabel,_tmpLanguage,_tmpLanguageCode,_tmpKind,_tmpLinks);
            _result.setSrtDownloadStatus(_cursor.getInt(_cursorIndexOfSrtDownloadStatus));
            _result.setVttDownloadStatus(_cursor.getInt(_cursorIndexOfVttDownloadStatus));
            _result.setSrtPath(_cursor.getString(_cursorIndexOfSrtPath));
            _result.setVttPath(_cursor.getString(_cursorIndexOfVttPath));
          } else {
            _result = null;
          }
          // An empty cursor leaves _result null, and it becomes this exception. Its message
          // includes the SQL text with placeholders, not the bound id.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed on every path, including the empty-result exception and any
          // conversion error.
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is finalized by the garbage
      // collector, not after each run. This keeps the query valid for repeated subscriptions.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a Single that emits every subtitle whose offlineVideoId column equals the argument.
   * When there is no match it emits an empty list, not an error.
   */
  @Override
  public Single<List<OfflineSubtitle>> getByOfflineVideoId(final long offlineVideoId) {
    final String _sql = "SELECT * FROM offline_subtitles WHERE offlineVideoId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offlineVideoId);
    return RxRoom.createSingle(new Callable<List<OfflineSubtitle>>() {
      @Override
      public List<OfflineSubtitle> call() throws Exception {
        // Same read procedure as get, except that every row is mapped instead of only the first.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSrtDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "srtDownloadStatus");
          final int _cursorIndexOfVttDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vttDownloadStatus");
          final int _cursorIndexOfSrtPath = CursorUtil.getColumnIndexOrThrow(_cursor, "srtPath");
          final int _cursorIndexOfVttPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vttPath");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineVideoId");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfSrt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linkssrt");
          final int _cursorIndexOfVtt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linksvtt");
          // The list is presized to the row count, so adding rows never grows it. With zero rows
          // the loop body never runs and the empty list is returned.
          final List<OfflineSubtitle> _result = new ArrayList<OfflineSubtitle>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineSubtitle _item;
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
            // The rule is the same as in get: null links only when both link columns are NULL.
            if (_cursor.isNull(_cursorIndexOfSrt) && _cursor.isNull(_cursorIndexOfVtt)) {
              _tmpLinks = null;
            } else {
              final Link _tmpSrt;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfSrt);
              _tmpSrt = __linkTypeConverter.toLink(_tmp);
              final Link _tmpVtt;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfVtt);
              _tmpVtt = __linkTypeConverter.toLink(_tmp_1);
              _tmpLinks = new SubtitleLinks(_tmpSrt,_tmpVtt);
            }
            // Each row becomes a new OfflineSubtitle, and its statuses and paths are set before it
            // is added, so the list never holds a half-filled item.
            _item = new OfflineSubtitle(_tmpId,_tmpVideoId,_tmpLabel,_tmpLanguage,_tmpLanguageCode,_tmpKind,_tmpLinks);
            _item.setSrtDownloadStatus(_cursor.getInt(_cursorIndexOfSrtDownloadStatus));
            _item.setVttDownloadStatus(_cursor.getInt(_cursorIndexOfVttDownloadStatus));
            _item.setSrtPath(_cursor.getString(_cursorIndexOfSrtPath));
            _item.setVttPath(_cursor.getString(_cursorIndexOfVttPath));
            _result.add(_item);
          }
          // Rows are added in cursor order. The query has no ORDER BY, so that order is whatever
          // SQLite returns.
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

  /**
   * Returns a Single that emits every row where either download status equals 0, so a row
   * qualifies when just one of its two formats has that status.
   */
  @Override
  public Single<List<OfflineSubtitle>> getQueuedSubtitles() {
    // The leading newline and indentation are part of the SQL text and do not affect how SQLite
    // parses it.
    final String _sql = "\n"
            + "        SELECT * FROM offline_subtitles\n"
            + "        WHERE srtDownloadStatus = 0\n"
            + "        OR vttDownloadStatus = 0";
    // The query has no placeholders, so it is acquired with zero arguments and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<OfflineSubtitle>>() {
      @Override
      public List<OfflineSubtitle> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSrtDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "srtDownloadStatus");
          final int _cursorIndexOfVttDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vttDownloadStatus");
          final int _cursorIndexOfSrtPath = CursorUtil.getColumnIndexOrThrow(_cursor, "srtPath");
          final int _cursorIndexOfVttPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vttPath");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineVideoId");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfSrt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linkssrt");
          final int _cursorIndexOfVtt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linksvtt");
          // Same row mapping as getByOfflineVideoId, applied to each row that matches the status
          // filter.
          final List<OfflineSubtitle> _result = new ArrayList<OfflineSubtitle>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineSubtitle _item;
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
            // Links are rebuilt only when at least one link column is non-NULL.
            if (_cursor.isNull(_cursorIndexOfSrt) && _cursor.isNull(_cursorIndexOfVtt)) {
              _tmpLinks = null;
            } else {
              final Link _tmpSrt;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfSrt);
              _tmpSrt = __linkTypeConverter.toLink(_tmp);
              final Link _tmpVtt;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfVtt);
              _tmpVtt = __linkTypeConverter.toLink(_tmp_1);
              _tmpLinks = new SubtitleLinks(_tmpSrt,_tmpVtt);
            }
            _item = new OfflineSubtitle(_tmpId,_tmpVideoId,_tmpLabel,_tmpLanguage,_tmpLanguageCode,_tmpKind,_tmpLinks);
            _item.setSrtDownloadStatus(_cursor.getInt(_cursorIndexOfSrtDownloadStatus));
            _item.setVttDownloadStatus(_cursor.getInt(_cursorIndexOfVttDownloadStatus));
            _item.setSrtPath(_cursor.getString(_cursorIndexOfSrtPath));
            _item.setVttPath(_cursor.getString(_cursorIndexOfVttPath));
            _result.add(_item);
          }
          // Returns an empty list, not an error, when no row matches the filter.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the zero-argument pooled query once this callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a Single that emits every row where at least one of vttPath or srtPath is non-NULL. A
   * row with both paths NULL is left out, whatever its statuses are.
   */
  @Override
  public Single<List<OfflineSubtitle>> incompleteDownloads() {
    // The filter checks only the path columns; the status columns play no part in which rows are
    // selected.
    final String _sql = "SELECT * FROM offline_subtitles WHERE vttPath IS NOT NULL OR srtPath IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<OfflineSubtitle>>() {
      @Override
      public List<OfflineSubtitle> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSrtDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "srtDownloadStatus");
          final int _cursorIndexOfVttDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vttDownloadStatus");
          final int _cursorIndexOfSrtPath = CursorUtil.getColumnIndexOrThrow(_cursor, "srtPath");
          final int _cursorIndexOfVttPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vttPath");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineVideoId");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfLanguageCode = CursorUtil.getColumnIndexOrThrow(_cursor, "languageCode");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfSrt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linkssrt");
          final int _cursorIndexOfVtt = CursorUtil.getColumnIndexOrThrow(_cursor, "_linksvtt");
          // Same per-row mapping as the other list queries. The stored paths are copied back with
          // setSrtPath and setVttPath after construction.
          final List<OfflineSubtitle> _result = new ArrayList<OfflineSubtitle>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OfflineSubtitle _item;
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
            // Both link columns must be NULL for the links to come back null.
            if (_cursor.isNull(_cursorIndexOfSrt) && _cursor.isNull(_cursorIndexOfVtt)) {
              _tmpLinks = null;
            } else {
              final Link _tmpSrt;
              final String _tmp;
              _tmp = _cursor.getString(_cursorIndexOfSrt);
              _tmpSrt = __linkTypeConverter.toLink(_tmp);
              final Link _tmpVtt;
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfVtt);
              _tmpVtt = __linkTypeConverter.toLink(_tmp_1);
              _tmpLinks = new SubtitleLinks(_tmpSrt,_tmpVtt);
            }
            _item = new OfflineSubtitle(_tmpId,_tmpVideoId,_tmpLabel,_tmpLanguage,_tmpLanguageCode,_tmpKind,_tmpLinks);
            _item.setSrtDownloadStatus(_cursor.getInt(_cursorIndexOfSrtDownloadStatus));
            _item.setVttDownloadStatus(_cursor.getInt(_cursorIndexOfVttDownloadStatus));
            _item.setSrtPath(_cursor.getString(_cursorIndexOfSrtPath));
            _item.setVttPath(_cursor.getString(_cursorIndexOfVttPath));
            _result.add(_item);
          }
          // Returns an empty list when no row has a stored path.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query when the callable is finalized, as in the other read methods.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
