/*
 * Rx access to stored messages: a list stream, a delete that yields the affected row count, and an
 * insert.
 */
package app.data.checkin;

import java.util.List;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

public interface MessageToFsDao {
    Observable<List<MessageToFs>> observeAll();

    Single<Integer> delete(MessageToFs entity);

    Completable insert(MessageToFs entity);
}
