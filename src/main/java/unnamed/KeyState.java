package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One player of the board game: seat, colour (which is also the name: text 110 + colour), human or computer,
 * cash, token position and jail state, and the keepable cards 0..3 (bit mask). The rules live in BoardTables,
 * which reads and writes these fields directly.
 */
public final class KeyState {

    /**
     * The seat is not written by write, so a saved game must be read back into players created in
     * the same seat order.
     */
    final int index;
    int color;
    boolean human;
    int cash;
    int position;
    /** Destination of the move set up by the last move command; the view animates the token to it. */
    int target;
    boolean jailed;
    /** Failed rolls while in jail (the third one forces the fine). */
    int jailRolls;
    /** Set by the roll that released the player from jail with doubles. */
    boolean releasedThisRoll;
    /** Keepable cards held, bit c for card c (0 move +-1, 1 avoid a payment, 2 leave jail, 3 bonus). */
    int cards;

    KeyState(int index) {
        this.index = index;
        // The colour starts equal to the seat, so every player begins with a different colour and
        // name.
        this.color = index;
        // Only seat 0 starts as a human player.
        this.human = index == 0;
    }

    public final int getIndex() {
        return index;
    }

    /** Name id: the name is text 110 + id, the same as the token colour. */
    public final int getNameId() {
        return color;
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final boolean isHuman() {
        return human;
    }

    public final void setHuman(boolean human) {
        this.human = human;
    }

    /** Cash; negative while the player is in debt. */
    public final int getCash() {
        return cash;
    }

    public final boolean canAfford(int amount) {
        return cash >= amount;
    }

    /** Net worth used for the final ranking. */
    public final int getAssets() {
        return BoardTables.assetsOf(index);
    }

    /** True if the player owns at least one property. */
    public final boolean hasAssets() {
        return BoardTables.ownedCount(index) > 0;
    }

    public final int getPosition() {
        return position;
    }

    public final int getTarget() {
        return target;
    }

    public final boolean isJailed() {
        return jailed;
    }

    public final boolean leftJailThisRoll() {
        return releasedThisRoll;
    }

    public final boolean hasCard(int card) {
        // Card numbers outside 0..3 are never held.
        return card >= 0 && card < 4 && (cards & (1 << card)) != 0;
    }

    public final boolean hasJailCard() {
        return hasCard(BoardTables.CARD_JAIL);
    }

    /** The bonus card raises the money card's pay-out from 2,000,000 to 3,000,000. */
    public final boolean hasBonus() {
        return hasCard(BoardTables.CARD_BONUS);
    }

    public final boolean ownsProperty(int slot) {
        return BoardTables.ownerOf(slot) == index;
    }

    /** After being sent to jail: true if the player can still act this turn (manage, use a card or clear a debt). */
    public final boolean canContinue() {
        return hasAssets() || hasJailCard() || cash < 0;
    }

    /**
     * The order of these fields is the save format and must match read field for field.
     */
    final void write(DataOutputStream out) throws IOException {
        out.writeInt(color);
        out.writeBoolean(human);
        out.writeInt(cash);
        out.writeInt(position);
        out.writeInt(target);
        out.writeBoolean(jailed);
        out.writeInt(jailRolls);
        out.writeBoolean(releasedThisRoll);
        out.writeInt(cards);
    }

    final void read(DataInputStream in) throws IOException {
        color = in.readInt();
        human = in.readBoolean();
        cash = in.readInt();
        position = in.readInt();
        target = in.readInt();
        jailed = in.readBoolean();
        jailRolls = in.readInt();
        releasedThisRoll = in.readBoolean();
        cards = in.readInt();
    }
}
