/*
 * Carries a level's identity and star thresholds without building its board, plus a status and a
 * freeplay flag set afterwards through setters. parse reads the same
 * rows_cols_depth_number[_t1_t2_t3] key that Level.parse accepts. buildKey writes the fields back
 * in that layout, the same one Level.getKey uses for generated levels, so a key survives a round
 * trip through parse and buildKey.
 */
package by.fenrobex.rubies.model;

import org.acra.ACRA;

/**
 * 
 * Краткая информация об уровне без построенной доски.
 *
 */
public class LevelInfo {

    /**
     * The level pack the level belongs to, e.g. "lp_easy".
     */
    private String levelPack;
    private int number;
    private byte rows;
    private byte cols;
    private byte depth;
    private int[] thresholds;
    /**
     * status and freeplay are not set by the constructor, so they stay null and false until their
     * setters run.
     */
    private LevelStatus status;
    private boolean freeplay;
    private String cachedKey;

    /**
     * Конструктор низкоуровневый
     */
    public LevelInfo(String levelPack, int number, byte rows, byte cols, byte depth, int[] thresholds)
    {
        this.levelPack = levelPack;
        this.number = number;
        this.rows = rows;
        this.cols = cols;
        this.depth = depth;
        this.thresholds = thresholds;
    }

    /**
     * Фабрика, разбирающая ключ доски в LevelInfo.
     * 
     * @param levelPack пакет уровней, к которому относится уровень, например "lp_easy"
     * @param dump ключ доски вида строки_столбцы_глубина_номер[_порог1_порог2_порог3]
     * @return LevelInfo или null, если разобрать не удалось
     */
    public static LevelInfo parse(String levelPack, String dump)
    {
        LevelInfo result = null;
        try {
            // Blank or null input returns null without reporting; sections 4 to 6 become
            // thresholds only when at least seven sections exist.
            if (dump != null && dump.trim().length() > 0) {
                String[] sections = dump.split("_");
                byte rows = (byte)Integer.parseInt(sections[0]);
                byte cols = (byte)Integer.parseInt(sections[1]);
                byte depth = (byte)Integer.parseInt(sections[2]);
                int number = Integer.parseInt(sections[3]);
                int[] thresholds = null;
                if (sections.length >= 7) {
                    thresholds = new int[] {
                        Integer.parseInt(sections[4]),
                        Integer.parseInt(sections[5]),
                        Integer.parseInt(sections[6])
                    };
                }
                result = new LevelInfo(levelPack, number, rows, cols, depth, thresholds);
            }
        } catch (NumberFormatException e) {
            // A non-numeric section is attached to the crash report and reported without ending
            // the app, and null is returned.
            try {
                ACRA.getErrorReporter().putCustomData("method.input", dump);
                ACRA.getErrorReporter().handleException(e, false);
                ACRA.getErrorReporter().removeCustomData("method.input");
            }catch (Throwable th) {
                // Ошибки отправки отчета игнорируются
            }                
        }
        return result;
    }

    public String buildKey()
    {
        if (cachedKey == null) {
            // Example: rows 4, cols 5, depth 3, number 12 and thresholds {8,12,16} give
            // 4_5_3_12_8_12_16; the string is built once and reused.
            cachedKey = rows + "_" + cols + "_" + depth + "_" + number;
            if (thresholds != null) {
                for (int threshold : thresholds) {
                    cachedKey += "_" + threshold;
                }
            }
        }
        return cachedKey;
    }

    public String getLevelPack()
    {
        return levelPack;
    }

    public LevelStatus getStatus()
    {
        return status;
    }

    public boolean isFreeplay()
    {
        return freeplay;
    }

    public void setFreeplay(boolean freeplay)
    {
        this.freeplay = freeplay;
    }

    public void setStatus(LevelStatus status)
    {
        this.status = status;
    }
}
