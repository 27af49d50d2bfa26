package app.data.checkin;

/**
 * Data access for the MessageToFS table. observeAll yields rows ordered by timestamp.
 */
public interface MessageToFsDao {
    H1.f_2 observeAll();

    I1.c_2 delete(MessageToFs entity);

    F1.a_2 insert(MessageToFs entity);
}
