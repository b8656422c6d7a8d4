// Stand-in for the tourguide library, which no registry here serves: called members only.
package tourguide.tourguide;

/**
 * Marks the played view with a dot at its centre.
 */
public class Pointer {
}
