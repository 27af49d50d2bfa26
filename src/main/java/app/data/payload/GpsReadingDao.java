/*
 * Reactive access to stored GPS readings: a list that re-emits on every change, an insert that
 * completes, and a delete that yields the number of rows removed.
 */
package app.data.payload;

import java.util.List;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

/**
 * access to the stored GPS readings
 */
public interface GpsReadingDao {
    Observable<List<GpsReading>> observeAll();

    Completable insert(GpsReading reading);

    Single<Integer> delete(List<GpsReading> readings);
}
