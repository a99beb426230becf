package app.utils;

/**
 * Audio effects.
 *
 */
public final class AudioEffects
{

    /**
     * Cannot instantiate this.
     */
    private AudioEffects()
    {
    }

    /**
     * Virtualizer effect.
     */
    public static final class Virtualizer
    {

        /**
         * Cannot instantiate.
         */
        private Virtualizer()
        {
        }

        /**
         * Minimum strength.
         */
        public static final int MIN_STRENGTH = 0;

        /**
         * Maximum strength.
         */
        public static final int MAX_STRENGTH = 1000;

    }

    /**
     * BassBoost effect.
     */
    public static final class BassBoost
    {

        /**
         * Cannot instantiate.
         */
        private BassBoost()
        {
        }

        /**
         * Minimum strength.
         */
        public static final int MIN_STRENGTH = 0;

        /**
         * Maximum strength.
         */
        public static final int MAX_STRENGTH = 1000;

    }

}
