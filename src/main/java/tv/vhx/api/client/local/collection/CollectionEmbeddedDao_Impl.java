/*
 * Room DAO backed by the collections_embedded table, which pairs a collection id with a trailer
 * id. Writes run synchronously inside a database transaction. The single read returns a Maybe that
 * queries only when subscribed. Delete queries use SharedSQLiteStatement objects, which are
 * acquired for each call and released afterwards so the compiled SQL can be reused.
 */
package tv.vhx.api.client.local.collection;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Maybe;

import java.util.concurrent.Callable;

import tv.vhx.api.models.collection.CollectionEmbedded;

public final class CollectionEmbeddedDao_Impl implements CollectionEmbeddedDao
{
    private final RoomDatabase db;

    private final EntityInsertionAdapter< CollectionEmbedded > insertionAdapter;

    private final SharedSQLiteStatement deleteStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    public CollectionEmbeddedDao_Impl( RoomDatabase roomDatabase )
    {
        this.db = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter< CollectionEmbedded >( roomDatabase )
        {


            @Override
            public String createQuery()
            {
                // OR REPLACE overwrites a row that conflicts on a unique key instead of failing
                // the insert.
                return "INSERT OR REPLACE INTO `collections_embedded` (`collectionId`,`trailerId`) VALUES (?,?)";
            }

            @Override
            public void bind( SupportSQLiteStatement stmt, CollectionEmbedded value )
            {

                // Placeholders are 1-based and follow the column order in the INSERT: 1 is
                // collectionId, 2 is trailerId.
                stmt.bindLong( 1, value.getCollectionId() );

                stmt.bindLong( 2, value.getTrailerId() );
            }
        };

        this.deleteStatement = new SharedSQLiteStatement( roomDatabase )
        {
            @Override
            public String createQuery()
            {
                String query = "DELETE FROM collections_embedded WHERE collectionId = ?";

                return query;
            }
        };

        this.deleteAllStatement = new SharedSQLiteStatement( roomDatabase )
        {
            @Override
            public String createQuery()
            {
                String query = "DELETE FROM collections_embedded";
                return query;
            }
        };
    }

    @Override
    public void save( final CollectionEmbedded collectionEmbedded )
    {
        // Stops this blocking write from running inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try
        {
            insertionAdapter.insert( collectionEmbedded );
            // Marking success before endTransaction commits the insert. If insert throws,
            // endTransaction runs without this flag and the transaction is rolled back.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    public void delete( final long collectionEmbeddedId )
    {
        db.assertNotSuspendingTransaction();
        // The shared statement is returned to the pool in the finally block even if the delete
        // throws.
        final SupportSQLiteStatement stmt = deleteStatement.acquire();
        int _argIndex = 1;
        // The argument is matched against the collectionId column, so every row for that
        // collection is removed.
        stmt.bindLong( _argIndex, collectionEmbeddedId );
        db.beginTransaction();
        try
        {
            stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            deleteStatement.release( stmt );
        }
    }

    @Override
    public void deleteAll()
    {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
        db.beginTransaction();
        try
        {
            // With no WHERE clause, this empties the whole table.
            stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            deleteAllStatement.release( stmt );
        }
    }

    @Override
    public Maybe< CollectionEmbedded > getByCollection( final long collectionId )
    {
        final String _sql = "SELECT * FROM collections_embedded WHERE collectionId = ?";
        // The query is acquired and bound once, when getByCollection is called. Each subscription
        // then reruns it with the same bound id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 1 );
        int _argIndex = 1;
        _statement.bindLong( _argIndex, collectionId );

        return Maybe.fromCallable( new Callable< CollectionEmbedded >()
        {
            @Override
            public CollectionEmbedded call() throws Exception
            {
                // Runs on whatever thread subscribes to the Maybe.
                final Cursor _cursor = DBUtil.query( db, _statement, false, null );
                try
                {
                    // Throws if the table lacks this column, which fails the Maybe with an error.
                    final int _cursorIndexOfcollectionId = CursorUtil.getColumnIndexOrThrow( _cursor, "collectionId" );
                    final int _cursorIndexOftrailerId = CursorUtil.getColumnIndexOrThrow( _cursor, "trailerId" );
                    final CollectionEmbedded _result;
                    // Only the first row is read; any further matching rows are ignored.
                    if ( _cursor.moveToFirst() )
                    {
                        _result = new CollectionEmbedded();
                        final long _tmpCollectionId;
                        _tmpCollectionId = _cursor.getLong( _cursorIndexOfcollectionId );
                        _result.setCollectionId( _tmpCollectionId );
                        final long _tmpTrailerId;
                        _tmpTrailerId = _cursor.getLong( _cursorIndexOftrailerId );
                        _result.setTrailerId( _tmpTrailerId );
                    }
                    else
                    {
                        // A null from the callable makes the Maybe complete empty instead of
                        // emitting.
                        _result = null;
                    }
                    return _result;
                }
                finally
                {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize()
            {
                // The query goes back to Room's pool only when this callable is garbage-collected,
                // not after each subscription.
                _statement.release();
            }
        } );
    }
}
