package by.fenrobex.rubies.model;

/**
 * Состояние уровня: закрыт, не пройден, пройден и пр.
 */
public enum LevelStatus {
    LOCKED, // Недоступно
    NOT_PLAYED, // Вкл, но не начато
    NOT_SOLVED, // Вкл, но не решено
    SOLVED, // Просто решено
    /**
     * Ordinals rise with the number of stars, from one to three.
     */
    SOLVED_X, SOLVED_XX, SOLVED_XXX, // Звездочки
    SOLVED_V, // Галочка
    ;
}
