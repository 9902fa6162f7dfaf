package elfutils;

/**
 * Settings of an ElfLoader; the loader needs none yet.
 */
public final class LoaderConfiguration
{
}
