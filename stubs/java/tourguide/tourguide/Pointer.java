// Stand-in for TourGuide's Pointer: a round marker shown at the centre of the target.
package tourguide.tourguide;

public class Pointer {
}
