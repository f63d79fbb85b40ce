package se.brisatra.quizkampen.act.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;
import static se.brisatra.quizkampen.testsupport.GameDriver.*;
import se.brisatra.quizkampen.testsupport.GameDriver;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;
import se.brisatra.quizkampen.testsupport.RemotePlayer;

/**
 * Lifeline mode against the stand-in server's bot: lifelines bought with free uses and coins, and
 * the coins store, whose purchases the billing stand-in leaves unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class LifelineModeTest {

    @Rule
    public ExternalResource server = AppDriver.server();

    /** Taps the side button of a lifeline type (1 50/50, 2 stats, 3 guard, 4 more time). */
    private static void useLifeline(GameActivity game, int type) {
        for (LifelineSideButton side : findAll(screen(game), LifelineSideButton.class)) {
            if (side.qkLifelineViewData.type == type) {
                side.performClick();
                idle(1500);
                return;
            }
        }
        throw new AssertionError("no lifeline " + type);
    }

    /** The coins the in-game bank shows. */
    private static String bank(GameActivity game) {
        return texts(GameDriver.find(screen(game), LifelineIngameBank.class)).toString();
    }

    /** Flips the front card, uses a lifeline on it, answers right and taps the card away. */
    private static void answerWithLifeline(GameActivity game, int type) {
        frontCard(game).performClick();
        idle(1500);
        useLifeline(game, type);
        if (type == 1) {
            int removed = 0;
            for (AlternativeButton b : GameDriver.find(screen(game), AlternativeButtons.class).getButtons()) {
                removed += b.lifeline5050Removed ? 1 : 0;
            }
            assertEquals("50/50 takes away two wrong answers", 2, removed);
        }
        if (type == 3) {
            // The guard lets a wrong first pick be followed by the right one.
            button(game, false).getAlternativeBackgroundView().performClick();
            idle(500);
        }
        button(game, true).getAlternativeBackgroundView().performClick();
        idle(1500);
        frontCard(game).performClick();
        idle(1500);
    }

    private static void finishTurn() {
        settle();
        idle(3000);
        settle();
    }

    /** A player who has seen the lifeline tutorials (they hold the timer until stepped through). */
    private static void seenLifelineTutorials(Activity context) {
        for (int id : new int[]{1, 2, 3, 4, 10, 11}) {
            for (int i = 0; i < 10; i++) {
                TutorialSeenStore.setTutorialSeen(context, id);
            }
        }
    }

    @Test
    public void eachLifelineIsUsedFreeOnceThenPaidForInCoins() throws Exception {
        final Activity table = signUp("Player", "secret");
        seenLifelineTutorials(table);
        final GameActivity game = openBotGame(table, 1);
        final long id = gameId(game);

        // Round 1 and the first question of round 2: each lifeline's free use.
        pressPlay(game);
        chooseCategory(game, 0);
        answerWithLifeline(game, 1);
        answerWithLifeline(game, 2);
        answerWithLifeline(game, 3);
        finishTurn();
        pressPlay(game);
        answerWithLifeline(game, 4);
        assertTrue(bank(game), bank(game).contains("50"));
        // Then 10 coins a use.
        answerWithLifeline(game, 1);
        answerWithLifeline(game, 2);
        finishTurn();
        pressPlay(game);
        chooseCategory(game, 0);
        answerWithLifeline(game, 3);
        answerWithLifeline(game, 4);
        assertTrue(bank(game), bank(game).contains("10"));
        answer(game, Answer.RIGHT);
        finishTurn();

        final JSONObject sent = RemotePlayer.appUser().call("games/short_games", "gids", "[" + id + "]");
        assertEquals(10, sent.getJSONObject("coins").getInt("n_coins"));
        final String lifelines = sent.getJSONArray("games").getJSONObject(0).getJSONArray("your_lifelines").toString();
        for (int type = 1; type <= 4; type++) {
            assertEquals(lifelines, 2, lifelines.split("\\\"type\\\":" + type).length - 1);
        }
        assertEquals("[0,0,0,0,0,0,0,0,0]", sent.getJSONArray("games").getJSONObject(0).getJSONArray("your_answers").toString());
    }

    /** A view's bounds on the screen. */
    private static Rect onScreen(View view) {
        final int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lifelineStripsButtonAndTabsAreToldApart() throws Exception {
        final Activity table = signUp("Player", "secret");
        seenLifelineTutorials(table);
        final GameActivity game = openBotGame(table, 1);
        // The header's avatars are drawn over the used-lifeline strips: the strips keep clear of them.
        final GameStatusView status = GameDriver.find(screen(game), GameStatusView.class);
        for (String strip : new String[]{"myFreeLineslines", "oppFreeLineslines"}) {
            for (AvatarView avatar : findAll(screen(game), AvatarView.class)) {
                assertFalse(strip, Rect.intersects(onScreen((View) getField(status, strip)), onScreen(avatar)));
            }
        }
        pressPlay(game);
        chooseCategory(game, 0);
        frontCard(game).performClick();
        idle(1500);
        final LifelineAnswerButton lifelines = GameDriver.find(screen(game), LifelineAnswerButton.class);
        lifelines.setPressed(true);
        final Drawable pressed = lifelines.getBackground().getCurrent();
        lifelines.setPressed(false);
        assertNotSame("the lifelines button has a pressed look", pressed, lifelines.getBackground().getCurrent());
        lifelines.performClick();
        idle(1500);
        // Each tab has its own image, the shown lifeline's and the others' greyed; the popup's close has one label.
        final Set<Integer> tabs = new HashSet<>();
        for (ImageView tab : (List<ImageView>) getField(GameDriver.find(screen(game), LifelineConfirmView.class), "tabViews")) {
            tabs.add(shadowOf(tab.getDrawable()).getCreatedFromResId());
        }
        assertEquals(4, tabs.size());
        assertFalse(texts(screen(game)).contains("\u00D7"));
    }

    @Test
    public void buyingCoinsInTheStoreIsLeftUnpaid() throws Exception {
        final Activity table = signUp("Player", "secret");
        seenLifelineTutorials(table);
        final GameActivity game = openBotGame(table, 1);
        ImageView shop = null;
        for (ImageView image : findAll(screen(game), ImageView.class)) {
            if (image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.actionbar_shop_selector) {
                shop = image;
            }
        }
        shop.performClick();
        idle(1000);
        final CoinsStoreView store = GameDriver.find(screen(game), CoinsStoreView.class);
        final List<CoinsStoreView.CoinsViewHolder> rows = findAll(store, CoinsStoreView.CoinsViewHolder.class);
        assertEquals("one row a bundle", 5, rows.size());
        assertTrue(texts(store).toString(), texts(store).containsAll(java.util.Arrays.asList("100", "Popular", "4000")));
        // Amount and price sit side by side on the buy button, as tall as it, the amount with room
        // for four digits; the ribbon keeps clear of the button.
        final float dp = game.getResources().getDisplayMetrics().density;
        for (CoinsStoreView.CoinsViewHolder row : rows) {
            final View buy = row.findViewById(R.id.buy);
            final View coins = row.findViewById(R.id.coins);
            final View cost = row.findViewById(R.id.cost);
            final View banner = row.findViewById(R.id.banner);
            assertEquals(buy.getHeight(), cost.getHeight());
            assertTrue(coins.getRight() <= cost.getLeft() && cost.getRight() <= buy.getWidth() && coins.getWidth() >= 32 * dp);
            assertTrue(banner.getVisibility() != View.VISIBLE || banner.getRight() <= buy.getLeft());
        }

        rows.get(0).findViewById(R.id.buy).performClick();
        idle(1000);
        settle();
        // Unpaid: the store stays open with the balance as it was, and the server added nothing.
        assertTrue(GameDriver.find(screen(game), CoinsStoreView.class) != null);
        assertTrue(texts(store).toString(), texts(store).get(0).equals("50"));
        assertEquals(50, RemotePlayer.appUser().call("games/short_games", "gids", "[" + gameId(game) + "]")
                .getJSONObject("coins").getInt("n_coins"));
    }
}
