/*
 * Mutable pair of ids, shared by reference with the adapters that read it when they bind rows.
 */
package app.delivery.ui;

/**
 * The route and stop that a notification or a history tap points at. The route and stop lists
 * highlight the rows whose ids match. -1 means no target, since placeholder routes have id 0.
 */
public final class ListSelection {
    public int delRuteId = -1;
    public int befordringsId = -1;
}
