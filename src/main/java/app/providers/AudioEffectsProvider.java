/*
 * Persists audio-effect state in its own SQLite file and reads it back through the content
 * resolver. Two tables are declared as annotated interfaces: one holds a row per effect type with
 * that effect's encoded settings string, and the other holds a row per equalizer band with its
 * custom level. The static helpers build content URIs from the provider and table classes and
 * query them. They turn the rows into platform effect settings objects or a band-to-level map,
 * closing each cursor they open.
 */
package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * @see EqualizerCustomPreset
 * @see AudioEffects
 */
public final class AudioEffectsProvider extends SimpleProvider {

    /** */
    private static final String
            CLASSNAME = AudioEffectsProvider.class.getName(),

    /** */
            DATABASE_FILENAME = "audio-effects.sqlite";

    /**
     * Returns the stored settings for one effect type, or null when there is no cursor, no
     * matching row, an empty settings string or an unknown type. The result is an unchecked cast,
     * so the caller's T must match the type: asking for TYPE_BASS_BOOST yields a
     * BassBoost.Settings, and assigning that to an Equalizer.Settings variable fails with
     * ClassCastException at the call site.
     */
    @Nullable
    public static <T> T querySettings(@NonNull Context context, int type) {
        // The projection holds only the settings column, and the selection joins the type column,
        // '=' and the requested number, so no selection arguments are passed.
        Cursor cursor = context.getContentResolver().query(
                SimpleContract.getContentUri(context, AudioEffectsProvider.class, AudioEffects.class),
                new String[] {AudioEffects.COLUMN_SETTINGS},
                Strings.join(AudioEffects.COLUMN_TYPE, '=', type),
                null,
                null);
        try {
            // The type column is declared unique, so only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                String encodedSettings = cursor.getString(cursor.getColumnIndex(AudioEffects.COLUMN_SETTINGS));
                // A null string and an empty string both mean nothing has been saved for this
                // effect.
                if (TextUtils.isEmpty(encodedSettings))
                    return null;
                // Each case hands the stored string to the matching platform Settings constructor,
                // which parses it.
                switch (type) {
                    case AudioEffects.TYPE_EQUALIZER:
                        return (T) new Equalizer.Settings(encodedSettings);
                    case AudioEffects.TYPE_BASS_BOOST:
                        return (T) new BassBoost.Settings(encodedSettings);
                    case AudioEffects.TYPE_VIRTUALIZER:
                        return (T) new Virtualizer.Settings(encodedSettings);
                    default:
                        return null;
                }
            }
        } finally {
            // This runs on every exit, including the early returns above and any exception raised
            // while parsing the string.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Builds a band-to-level map from every row of the custom preset table. The map is empty,
     * never null, when the cursor is null or has no rows.
     */
    @NonNull
    public static Map<Short , Short> getEqualizerCustomPreset(@NonNull Context context) {
        Map<Short, Short> result = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(
                SimpleContract.getContentUri(context, AudioEffectsProvider.class, EqualizerCustomPreset.class),
                null,
                null,
                null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Column positions are looked up once, before the loop, because they are the same
                // for every row.
                int cIndexBand = cursor.getColumnIndex(EqualizerCustomPreset.COLUMN_BAND),
                        cIndexLevel = cursor.getColumnIndex(EqualizerCustomPreset.COLUMN_LEVEL);
                do {
                    short band = cursor.getShort(cIndexBand),
                            level = cursor.getShort(cIndexLevel);
                    // Bands are declared unique, so each key is put once; if a band were repeated,
                    // the level read last would be kept.
                    result.put(band, level);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    @Override
    protected String getDatabaseFileName() {
        return DATABASE_FILENAME;
    }


    @Table(EqualizerCustomPreset.TABLE_NAME)
    public static interface EqualizerCustomPreset extends BaseTable {

        /** */
        @Column(type = Column.Type.INTEGER,
                notNull = true,
                primaryKey = true)
        static final String _ID = "_id";

        /** */
        static final String TABLE_NAME = "equalizer_custom_preset";

        /**
         * This is {@code short}.
         */
        @Column(type = Column.Type.INTEGER,
                notNull = true,
                unique = true)
        static final String COLUMN_BAND = "band";

        /**
         * This is {@code short}.
         */
        @Column(type = Column.Type.INTEGER,
                hasDefaultValue = true,
                defaultValueAsLong = 0)
        static final String COLUMN_LEVEL = "level";

    }//EqualizerCustomPreset


    @Table(AudioEffects.TABLE_NAME)
    public static interface AudioEffects extends BaseTable {

        /** */
        @Column(type = Column.Type.INTEGER,
                notNull = true,
                primaryKey = true)
        static final String _ID = "_id";

        /** */
        static final String TABLE_NAME = "audio_effects";

        /** This is {@code int}. */
        @Column(type = Column.Type.INTEGER,
                notNull = true,
                unique = true)
        static final String COLUMN_TYPE = "type";

        /** The settings for the audio effect. */
        @Column(type = Column.Type.TEXT)
        static final String COLUMN_SETTINGS = "settings";

        /**
         * These values are stored in COLUMN_TYPE. querySettings maps each one to its platform
         * Settings class, and any other value reads back as null.
         */
        int TYPE_EQUALIZER = 0,
                TYPE_BASS_BOOST = 1,
                TYPE_VIRTUALIZER = 2;

    }//AudioEffects

}
