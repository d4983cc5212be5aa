import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Tile steps of Actor against the level grid (GameScreen.tileGrid, read by GameRoutines.getTileAt). */
public class ActorTest {
  @Before
  public void openFloor() {
    GameScreen.tileW = 5;
    GameScreen.tileH = 5;
    GameScreen.tileGrid = new byte[25];
  }

  static Actor dogAt(int tx, int ty) {
    Actor dog = new Actor(1, 1);
    dog.place(0, tx * 16 + 8, ty * 16 + 8);
    return dog;
  }

  static void assertAtTile(Actor a, int tx, int ty) {
    assertEquals(tx * 16 + 8 << 8, a.posX);
    assertEquals(ty * 16 + 8 << 8, a.posY);
  }

  /** Actor.directions: 0 up, 1 down, 2 left (drawn mirrored), 3 right; a step takes 16 frames, 8 at a run. */
  @Test
  public void turnToStepsOneTileInTheDirectionsOrder() {
    int[][] to = { { 2, 1 }, { 2, 3 }, { 1, 2 }, { 3, 2 } };
    for (int dir = 0; dir < 4; dir++) {
      Actor dog = dogAt(2, 2);
      assertTrue(dog.turnTo(dir, false));
      assertEquals(dir == 2, (dog.sprites[0].flags & 1) != 0);
      dog.update();
      assertEquals("the dog's next tile", to[dir][0], Actor.tileX2);
      assertEquals(to[dir][1], Actor.tileY2);
      for (int f = 1; f < 15; f++)
        dog.update();
      assertFalse(dog.isIdle());
      dog.update();
      assertAtTile(dog, to[dir][0], to[dir][1]);
      dog.update();
      assertTrue(dog.isIdle());
    }
    Actor dog = dogAt(2, 2);
    dog.turnTo(1, true);
    for (int f = 0; f < 8; f++)
      dog.update();
    assertAtTile(dog, 2, 3);
  }

  /** Walls (1), bushes (2) and the outside block a step (the actor only turns); exits (3+) do not. */
  @Test
  public void blockedTilesOnlyTurnTheActor() {
    GameScreen.tileGrid[1 * 5 + 2] = 1;
    GameScreen.tileGrid[3 * 5 + 2] = 2;
    GameScreen.tileGrid[2 * 5 + 1] = 3;
    Actor dog = dogAt(2, 2);
    assertFalse(dog.turnTo(0, false));
    assertFalse(dog.turnTo(1, false));
    assertEquals(1, dog.direction);
    dog.update();
    assertAtTile(dog, 2, 2);
    assertTrue(dog.turnTo(2, false));
    Actor edge = dogAt(4, 2);
    assertFalse(edge.turnTo(3, false));
    edge.update();
    assertAtTile(edge, 4, 2);
  }

  /** setMove (type 2 left / 3 right, side 0 up / 1 down) cuts a corner only past one open side. */
  @Test
  public void diagonalStepNeedsTheTileAndOneOpenSide() {
    GameScreen.tileGrid[1 * 5 + 2] = 1;
    GameScreen.tileGrid[2 * 5 + 3] = 1;
    Actor dog = dogAt(2, 2);
    dog.setMove(3, 0, false);
    for (int f = 0; f < 16; f++)
      dog.update();
    assertAtTile(dog, 2, 2);
    dog.setMove(2, 0, false);
    for (int f = 0; f < 16; f++)
      dog.update();
    assertAtTile(dog, 1, 1);
  }
}
