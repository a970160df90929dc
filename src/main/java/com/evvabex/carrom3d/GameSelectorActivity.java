/*
 * Runs the start screen: the activity shows a layout whose fragment lets the user pick two
 * players, view scores, manage players, buy, and start or resume a carrom game. The fragment maps
 * spinner positions to player ids using a shared numbering: non-negative ids index the named
 * players and negative ids select built-in basic players. On resume it reloads the shared
 * GameConfig from the database, offers to resume a saved board, and starts a Bluetooth or network
 * listener so remote invitations can arrive; on pause it saves the config and shuts those
 * listeners down. Choosing a network player leads through connection, invitation and waiting
 * dialogs before GameActivity is launched.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the initial screens and initiates the actual game.
 */
public class GameSelectorActivity extends FragmentActivity {


    /**
     * Only inflates the screen layout; all player selection, listeners and dialogs are handled by
     * the fragment shown in it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_selector);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {


        /**
         * Opened in onResume and closed and nulled in onPause, so it is only usable while the
         * fragment is resumed.
         */
        CarromDbAdapter dbAdapter;
        /**
         * Shared game settings: seat assignments in player[0] and player[1], player names and
         * types, scores and network flags, rebuilt from the database on every resume.
         */
        GameConfig gameConfig;
        Spinner playerSpinner1;
        Spinner playerSpinner2;
        /**
         * Kept so onResume can hide it once a purchase is recorded.
         */
        Button buyButton;
        /**
         * Cleared in onResume and onPause.
         */
        boolean networkWaitingState = false;
        int networkWaitingOppositionTurn = 0;
        AlertDialog waitingDialog;
        WaitingThread waitingThread;
        /**
         * Seat (0 or 1) waiting for Bluetooth to be switched on, or -1 when no request is pending;
         * read by onActivityResult to reopen the Bluetooth dialog.
         */
        int btTurn;

        /**
         * Each entry is a position in the full spinner list (names followed by basic players) for
         * one row of the list without network players; getPlayerId turns it into a player id.
         */
        List<Integer> networkLessPlayerToPlayerId = new ArrayList<>();
        /**
         * Same kind of position list as above, for the rows of the list that holds network-type
         * named players and the network entry.
         */
        List<Integer> networkedPlayerToPlayerId = new ArrayList<>();
        MulticastServer multicastServer;
        MulticastClient multicastClient;
        NetworkDialog networkDialog;
        BTNetworkDialog btnetworkDialog;
        AlertDialog invitationDialog;
        UnicastServer unicastServer;
        BTUnicastServer btunicastServer;
        /**
         * Request codes that pair the Bluetooth enable request with its result in
         * onActivityResult.
         */
        final int REQUEST_ENABLE_BT = 100;
        final int REQUEST_ENABLE_DISCOVER_BT = 101;

        /**
         * Fragments are recreated by the framework through a public no-argument constructor, so
         * this must stay.
         */
        public PlaceholderFragment() {
        }

        /**
         * Wires every button to this fragment's onClick and keeps the two seat spinners; the
         * spinners are filled later in onResume, once the config has been loaded.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_game_selector, container, false);

            playerSpinner1 = (Spinner) rootView.findViewById(R.id.player1_spinner);
            playerSpinner2 = (Spinner) rootView.findViewById(R.id.player2_spinner);

            rootView.findViewById(R.id.button_play).setOnClickListener(this);
            rootView.findViewById(R.id.button_manage_players).setOnClickListener(this);
            rootView.findViewById(R.id.button_scorecard).setOnClickListener(this);
            View v = rootView.findViewById(R.id.button_swap_players);
            v.setOnClickListener(this);
            rootView.findViewById(R.id.button_buy).setOnClickListener(this);
            buyButton = (Button) rootView.findViewById(R.id.button_buy);
            // Adds strike-through to the buy button's existing paint flags without clearing the
            // others.
            buyButton.setPaintFlags(buyButton.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            Button button = (Button) rootView.findViewById(R.id.button_full_install);
            button.setOnClickListener(this);
            // The full-install button keeps its listener but is hidden, so it takes up space
            // without being shown.
            button.setVisibility(View.INVISIBLE);
            AppRater.app_launched(getActivity());
            return rootView;
        }

        /**
         * Dispatches on the clicked view's id; any exception from the handlers is swallowed, so a
         * failed click leaves the screen unchanged with no message.
         */
        @Override
        public void onClick(View view) {
            try {
                if (view.getId() == R.id.button_play) {
                    onClickPlay(view);

                } else if (view.getId() == R.id.button_manage_players) {
                    onClickSettings(view);

                } else if (view.getId() == R.id.button_scorecard) {
                    onClickScores(view);

                } else if (view.getId() == R.id.button_swap_players) {
                    onClickSwapPlayers(view);
                } else if (view.getId() == R.id.button_full_install) {
                    onClickFullInstall();
                } else if (view.getId() == R.id.button_buy) {
                    onClickBuy(view);
                }

            } catch (Exception e) {
            }
        }

        /**
         * Starts the purchase flow through Billing, passing the hosting activity.
         */
        public void onClickBuy(View view) {
            new Billing(getActivity(), true);
        }

        /**
         * Order matters here: the config must be loaded before the position maps are built, the
         * resume prompt must capture the saved seats and game id before network seats are reset,
         * and the spinners are filled only after the reset. The network listener is started last
         * because it needs the fresh config.
         */
        public void onResume() {
            super.onResume();
            // After a recorded purchase the buy button is removed and the purchase check is
            // started again.
            if (Billing.isPurchased(getContext())) {
                Billing.initVerifyPurchase(getActivity(), 2);
                if (buyButton != null) {
                    buyButton.setVisibility(View.GONE);
                }
            }
            dbAdapter = new CarromDbAdapter(getActivity());
            dbAdapter.open();
            gameConfig = new GameConfig(dbAdapter);
            gameConfig.loadConfigs();

            // Rebuild the spinner position to player id mappings.
            networkLessPlayerToPlayerId = new ArrayList<>();
            // Only the side effect of filling the position maps is used here; the returned names
            // are built again in the invitation dialog.
            getNetworklessSpinnerValues();
            networkedPlayerToPlayerId = new ArrayList<>();
            getNetworkedSpinnerValues();


            // Must run before resetNetworkPlayers, since it copies player[0], player[1] and gameId
            // so that its Yes button can restore seats that the reset would replace.
            showResumeAlert();
            resetNetworkPlayers();
            // A fresh resume never counts as a network game until an invitation is accepted.
            gameConfig.isPlayingNetwok = false;
            loadValuesToSpinner();
            showAddNewPlayer();

            // One listener object is shared by whichever server is started, and it receives both
            // this fragment and the config.
            NetworkMgtListener networkMgtListener = new NetworkMgtListener(this, gameConfig);

            // Bluetooth mode listens only on the Bluetooth server; otherwise a multicast client
            // and a unicast server on startingPort + 1 are started, the same port that invitation
            // replies are sent to.
            if (gameConfig.useBluetooth) {
                btunicastServer = new BTUnicastServer(networkMgtListener);
                btunicastServer.start();
            } else {
                multicastClient = new MulticastClient(gameConfig);
                multicastClient.start();


                unicastServer = new UnicastServer(gameConfig.startingPort + 1, networkMgtListener, true, gameConfig);
                unicastServer.start();

            }

            networkDialog = null;
            invitationDialog = null;
            // Clears dialog and waiting state left over from before the pause so later callbacks
            // do not act on stale dialogs.
            btTurn = -1;

            btnetworkDialog = null;
            networkWaitingState = false;
            waitingThread = null;
        }

        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Reverses onResume: saves the config, asks each background thread to stop through its
         * done flag or closeMe, and releases the database. Nulling the servers and the waiting
         * thread lets onResume start new ones without touching the old.
         */
        public void onPause() {
            super.onPause();
            // Saved first, while the config still holds the current seats and the useBluetooth
            // choice.
            gameConfig.saveConfigs();
            if (multicastServer != null) {
                multicastServer.done = true;
            }

            if (multicastClient != null) {
                multicastClient.done = true;
            }

            if (unicastServer != null) {
                unicastServer.closeMe();
                unicastServer = null;
            }

            if (dbAdapter != null) {
                dbAdapter.close();
            }

            if (networkDialog != null) {
                networkDialog.close();
            }

            if (btunicastServer != null) {
                btunicastServer.closeMe();
                btunicastServer = null;
            }

            dbAdapter = null;
            if (waitingThread != null) {
                waitingThread.done = true;
                waitingThread = null;
            }

            waitingDialog = null;
            networkWaitingState = false;
        }

        /**
         * Called when settings button is clicked.
         */
        public void onClickSettings(View view) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        }

        /**
         * Called when score button is clicked.
         */
        public void onClickScores(View view) {
            // Scoreboard reads from the database opened in onResume, so it is only valid while the
            // fragment is resumed.
            Scoreboard s = new Scoreboard(getActivity(), dbAdapter);
            s.show();
        }

        /**
         * When clicked swaps the two players.
         */
        public void onClickSwapPlayers(View view) {
            // Swapping is refused while either seat holds a network player, because those seats
            // are tied to a remote connection.
            if ((gameConfig.getPlayerType(0) != GameEngine.NETWORK_PLAYER_TYPE) && (gameConfig.getPlayerType(1) != GameEngine.NETWORK_PLAYER_TYPE)) {
                int a = gameConfig.player[0];
                gameConfig.player[0] = gameConfig.player[1];
                gameConfig.player[1] = a;
                loadSpinners();
            } else {
                Toast.makeText(getActivity(), "Swapping players are not allowed with network players.", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Turns each seat's player id into a spinner position with getSelectedId and selects it,
         * so the spinners show the values in gameConfig.player.
         */
        void loadSpinners() {
            int spinnerPos1 = getSelectedId(gameConfig.player[0]);
            playerSpinner1.setSelection(spinnerPos1);

            int spinnerPos2 = getSelectedId(gameConfig.player[1]);
            playerSpinner2.setSelection(spinnerPos2);
        }

        /**
         * gameId -1 marks that no saved board is being resumed; the resume prompt uses the same
         * value.
         */
        public void initFreshBoard() {
            gameConfig.gameId = -1;
            gameConfig.frontPlayer = 0;
        }

        public void onClickFullInstall() {
            MainActivity.fullInstallation(getActivity());
        }

        /**
         * Called when play button is clicked.
         */
        public void onClickPlay(View view) {
            try {
                // A network seat here means the connection was never completed through the
                // invitation flow, so the seats are reset instead of starting a game.
                if ((gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE) || (gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE)) {
                    showNoNetworkConf();
                } else {
                    // Writing "0" under DB_PIECES_KEY comes before every new game start in this
                    // class and is also done when a resume is declined.
                    dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
                    initFreshBoard();
                    Intent intent = new Intent(getActivity(), GameActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Replaces any network seat with a local default, refreshes the spinners, then tells the
         * user to reselect the network player to connect.
         */
        void showNoNetworkConf() {
            resetNetworkPlayers();
            loadSpinners();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("The network player is not connected. Reselect the network player to setup the connection.");
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();

            // Apply the dialog button background.
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // getButton returns a button only after show, which is why the styling comes after it.
            if (okButton != null) {
                okButton.setBackgroundResource(R.drawable.dialog_button);
            }

        }

        /**
         * Both spinners get their own adapter over the same name list, then select the current
         * seats. Choosing a non-network entry stores it and saves the config at once; choosing a
         * network entry stores the id without saving and opens the connection flow for that seat.
         */
        void loadValuesToSpinner() {
            List<String> spinnerValues = getSpinnerValues();
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, spinnerValues);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playerSpinner1.setAdapter(dataAdapter);

            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, spinnerValues);
            dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playerSpinner2.setAdapter(dataAdapter2);

            // Player ids become spinner positions with getSelectedId; with 3 names, id -1 becomes
            // position 3, the first basic player.
            int spinnerPos1 = getSelectedId(gameConfig.player[0]);
            playerSpinner1.setSelection(spinnerPos1);

            int spinnerPos2 = getSelectedId(gameConfig.player[1]);
            playerSpinner2.setSelection(spinnerPos2);

            playerSpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    if (getPlayerType(position) != GameEngine.NETWORK_PLAYER_TYPE) {
                        gameConfig.player[0] = getPlayerId(position);
                        gameConfig.saveConfigs();
                    } else {
                        // The seat is set before the dialog so that prepareNetworkDialog can read
                        // the other seat's type and the network dialogs see the chosen player.
                        gameConfig.player[0] = getPlayerId(position);
                        prepareNetworkDialog(0);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            playerSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    if (getPlayerType(position) != GameEngine.NETWORK_PLAYER_TYPE) {

                        gameConfig.player[1] = getPlayerId(position);
                        gameConfig.saveConfigs();
                    } else {
                        gameConfig.player[1] = getPlayerId(position);
                        prepareNetworkDialog(1);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * Full spinner list: every named player in order, then all basic players except the last.
         * This order is what getSelectedId, getPlayerId and getPlayerType assume when they convert
         * positions.
         */
        private List<String> getSpinnerValues() {
            List<String> spinnerValues = new ArrayList<>();

            for (int i = 0; i < gameConfig.playerNames.size(); i++) {
                spinnerValues.add(gameConfig.playerNames.get(i));
            }

            // Stops one short of the end, so the final basic player is never offered in the main
            // spinners.
            for (int i = 0; i < gameConfig.basicPlayers.length - 1; i++) {
                spinnerValues.add(gameConfig.basicPlayers[i]);
            }
            return spinnerValues;
        }

        /**
         * Builds the list for the local side of an invitation: named players whose type is not
         * network, then all basic players except the last two. k tracks the full-list position, so
         * each row records where the same player sits in getSpinnerValues.
         */
        private List<String> getNetworklessSpinnerValues() {
            List<String> spinnerValues = new ArrayList<>();

            int k = 0;
            for (int i = 0; i < gameConfig.playerNames.size(); i++) {
                if (gameConfig.playerTypes.get(i) != GameEngine.NETWORK_PLAYER_TYPE) {
                    spinnerValues.add(gameConfig.playerNames.get(i));
                    // k is recorded before it is advanced so the stored position matches index i,
                    // even for players that are skipped.
                    networkLessPlayerToPlayerId.add(k);
                }
                k++;
            }

            // The basic players continue from k, which equals the count of named players; with 2
            // names, basicPlayers[0] is recorded as position 2.
            for (int i = 0; i < gameConfig.basicPlayers.length - 2; i++) {
                spinnerValues.add(gameConfig.basicPlayers[i]);
                networkLessPlayerToPlayerId.add(k++);
            }
            return spinnerValues;
        }

        /**
         * Builds the list for the remote side of an invitation: only network-type named players,
         * then basicPlayers[4]. As above, positions are recorded in full-list numbering.
         */
        private List<String> getNetworkedSpinnerValues() {
            List<String> spinnerValues = new ArrayList<>();

            int k = 0;
            for (int i = 0; i < gameConfig.playerNames.size(); i++) {
                if (gameConfig.playerTypes.get(i) == GameEngine.NETWORK_PLAYER_TYPE) {
                    spinnerValues.add(gameConfig.playerNames.get(i));
                    networkedPlayerToPlayerId.add(k);
                }
                k++;
            }

            // After the loop k is the name count, so basicPlayers[4] is recorded at position k +
            // 4; with 2 names that is 6, which getPlayerId turns into id -5 and getPlayerType into
            // type 4.
            spinnerValues.add(gameConfig.basicPlayers[4]);
            networkedPlayerToPlayerId.add(k + 4);

            return spinnerValues;
        }

        /**
         * turn is the seat that just received the network player; ptype is the type of the other
         * seat, the one playing on this device. Any type other than 0 leads to a confirmation
         * before connecting, and declining resets the network seats.
         */
        void prepareNetworkDialog(final int turn) {
            int ptype = 0;
            if (turn == 0) {
                ptype = gameConfig.getPlayerType(1);
            } else if (turn == 1) {
                ptype = gameConfig.getPlayerType(0);
            }
            final Activity activity = getActivity();
            // Named players are added with type 0, and basicPlayers[0] has type 0 by
            // getPlayerType, so both skip this confirmation.
            if (ptype != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Player playing in this device is an automatic machine. Do you want to continue?");
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showNetworkDialog(turn);
                        loadSpinners();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Toast.makeText(activity, "Change the non-network player to the desired player to play in this device.", Toast.LENGTH_SHORT).show();
                            resetNetworkPlayers();
                            loadSpinners();
                        } catch (Exception e) {
                        }
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();

                applyDialogButtonTheme(dialog);
            } else {
                showNetworkDialog(turn);
            }
        }

        /**
         * Handles only the Bluetooth enable request. On success it reopens the Bluetooth dialog
         * for the seat saved in btTurn and restarts the Bluetooth server; a refusal leaves the
         * seats as they are.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_ENABLE_BT) {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), "Bluetooth is turned on. You can manually turn off bluetooth from android settings After you finish using it.", Toast.LENGTH_SHORT).show();
                    if (btnetworkDialog != null) {
                        btnetworkDialog.close();
                    }
                    if (btTurn != -1) {
                        btnetworkDialog = new BTNetworkDialog(this, gameConfig, btTurn);
                        btnetworkDialog.show();
                    }
                    // The old server is closed and joined before a new one is started, so two
                    // servers never run together; an interrupted join still goes on to start the
                    // new one.
                    if (gameConfig.useBluetooth)
                        if (btunicastServer != null) {
                            btunicastServer.closeMe();
                            try {
                                btunicastServer.join();
                            } catch (InterruptedException e) {
                            }
                            NetworkMgtListener networkMgtListener = new NetworkMgtListener(this, gameConfig);
                            btunicastServer = new BTUnicastServer(networkMgtListener);
                            btunicastServer.start();
                        }

                }
            }
        }

        /**
         * Chooses the connection dialog for a seat: the non-Bluetooth NetworkDialog, or
         * BTNetworkDialog once Bluetooth is available and on. An earlier dialog of the same kind
         * is closed first so only one is open.
         */
        void showNetworkDialog(int turn) {
            boolean showOtherDialog = false;
            if (!gameConfig.useBluetooth) {
                showOtherDialog = true;
            } else {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // With no Bluetooth adapter the mode falls back to the other dialog, and
                // useBluetooth stays false, which onPause then saves.
                if (mBluetoothAdapter == null) {
                    gameConfig.useBluetooth = false;
                    showOtherDialog = true;
                } else if (!mBluetoothAdapter.isEnabled()) {
                    // When Bluetooth is off no dialog opens yet; the seat is kept in btTurn and
                    // onActivityResult opens the dialog after the user agrees.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    this.btTurn = turn;
                } else {
                    if (btnetworkDialog != null) {
                        btnetworkDialog.close();
                    }
                    btnetworkDialog = new BTNetworkDialog(this, gameConfig, turn);
                    btnetworkDialog.show();
                }
            }
            if (showOtherDialog) {
                if (networkDialog != null) {
                    networkDialog.close();
                }
                networkDialog = new NetworkDialog(this, gameConfig, turn);
                networkDialog.show();
            }
        }

        /**
         * Moves any network seat to a local default: seat 0 goes to the first named player (id 0),
         * or to id -1 (basicPlayers[0]) when there are no names; seat 1 goes to id -2, the second
         * basic player.
         */
        void resetNetworkPlayers() {

            if (gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE) {
                if (gameConfig.playerNames.size() > 0) {
                    // Player id 0 is the first named player; the check stops it from pointing past
                    // an empty name list.
                    gameConfig.player[0] = 0;
                } else {
                    gameConfig.player[0] = -1;
                }
            }

            if (gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE) {
                gameConfig.player[1] = -2;
            }
        }

        /**
         * Gives both buttons the dialog_button background. It must run after show, and any
         * exception is ignored so styling can never stop a dialog.
         */
        static void applyDialogButtonTheme(AlertDialog dialog) {
            try {
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setBackgroundResource(R.drawable.dialog_button);
                }

                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negative != null) {
                    negative.setBackgroundResource(R.drawable.dialog_button);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Converts a player id to a position in the full spinner list. Non-negative ids are
         * already positions; a negative id -n becomes names + n - 1, so with 3 names, -1 becomes 3
         * and -2 becomes 4.
         */
        int getSelectedId(int playerId) {
            int id = playerId;
            if (playerId < 0) {
                if (playerId < 0) {
                    id = (gameConfig.playerNames.size() - playerId - 1);
                } else {
                    id = 0;
                }
            }
            return id;
        }

        /**
         * Inverse of getSelectedId: positions at or past the end of the names map to negative ids,
         * so with 3 names position 3 gives -1 and position 5 gives -3.
         */
        int getPlayerId(int selectedId) {
            int id = selectedId;
            if (selectedId >= gameConfig.playerNames.size()) {
                id = -(selectedId - gameConfig.playerNames.size() + 1);
            }
            return id;
        }

        /**
         * Takes a full-list position. Named players use their stored type; a basic player's type
         * is its offset after the names, so with 3 names position 5 has type 2.
         */
        int getPlayerType(int id) {
            int type = 0;
            if (id < gameConfig.playerNames.size()) {
                type = gameConfig.playerTypes.get(id);
            } else {
                type = id - gameConfig.playerNames.size();
            }

            return type;
        }

        /**
         * Only shown when no named players exist, so a first-time user is asked for a name and it
         * becomes seat 0.
         */
        void showAddNewPlayer() {
            if (gameConfig.playerNames.size() > 0) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final Activity activity = getActivity();
            final View view = inflater.inflate(R.layout.dialog_new_player, null);
            builder.setView(view);
            builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText et = (EditText) view.findViewById(R.id.username);
                    String str = et.getText().toString().trim();
                    // The name is trimmed first, so a name of only spaces is rejected like an
                    // empty one; the dialog closes either way.
                    if (!"".equals(str)) {
                        // New players are always added with type 0, and seat 0 is pointed at id 0,
                        // which is the new player because the list was empty.
                        gameConfig.addPlayer(str, 0);
                        gameConfig.player[0] = 0;
                        gameConfig.saveConfigs();
                        Toast.makeText(activity, str + " is added as a player.", Toast.LENGTH_SHORT).show();
                        loadValuesToSpinner();
                    } else {
                        Toast.makeText(activity, "Name should be non-empty.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();

            applyDialogButtonTheme(dialog);

        }

        /**
         * Offers a resume when a game is in progress or a finished board still has a game id.
         * Declining clears both and resets the pieces; accepting restores the captured seats and
         * network flag and opens GameActivity. gameId is cleared as soon as the dialog is built.
         */
        void showResumeAlert() {

            // Copied into finals because resetNetworkPlayers and the gameId reset below run before
            // the user answers; Yes puts these values back.
            final int player0 = gameConfig.player[0];
            final int player1 = gameConfig.player[1];
            final int gameId = gameConfig.gameId;
            final boolean isPlayingNetwork = gameConfig.isPlayingNetwok;
            // For a board with no game in progress, the dialog lists the board's results, with the
            // leader in the top row.
            if (gameConfig.gameInProgress || (gameId != -1)) {
                final Activity activity = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (gameConfig.gameInProgress) {
                    builder.setMessage("Game is in progress. Do you want to resume it?");
                } else {
                    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_game_results, null);
                    builder.setView(view);
                    TextView textView = (TextView) view.findViewById(R.id.textMessage);
                    textView.setText("Do you want to resume the last game board?");
                    TextView textResults = (TextView) view.findViewById(R.id.textResults);
                    TextView playerA = (TextView) view.findViewById(R.id.playera);
                    TextView playerB = (TextView) view.findViewById(R.id.playerb);
                    TextView scoreA = (TextView) view.findViewById(R.id.scorea);
                    TextView scoreB = (TextView) view.findViewById(R.id.scoreb);
                    if (gameConfig != null) {
                        // With score1 = 2 and score2 = 3 the heading reads 5 games, and the second
                        // player is shown first in bold as leading with 3.
                        int totalGames = gameConfig.score1 + gameConfig.score2;
                        if (totalGames == 1) {
                            textResults.setText("Results of the board: (" + "1 game)");
                        } else {
                            textResults.setText("Results of the board: (" + totalGames + " games)");
                        }
                        // The top row always holds the higher score in bold and the lower one in
                        // italic; on a tie both rows keep seat order with normal type.
                        if (gameConfig.score1 > gameConfig.score2) {
                            playerA.setText(gameConfig.getPlayerName(0) + " (leads)");
                            playerB.setText("" + gameConfig.getPlayerName(1));
                            scoreA.setText("" + gameConfig.score1);
                            scoreB.setText("" + gameConfig.score2);

                            playerA.setTypeface(null, Typeface.BOLD);
                            scoreA.setTypeface(null, Typeface.BOLD);
                            playerB.setTypeface(null, Typeface.ITALIC);
                            scoreB.setTypeface(null, Typeface.ITALIC);
                        } else if (gameConfig.score2 > gameConfig.score1) {
                            playerA.setText(gameConfig.getPlayerName(1) + " (leads)");
                            playerB.setText("" + gameConfig.getPlayerName(0));
                            scoreA.setText("" + gameConfig.score2);
                            scoreB.setText("" + gameConfig.score1);

                            playerA.setTypeface(null, Typeface.BOLD);
                            scoreA.setTypeface(null, Typeface.BOLD);
                            playerB.setTypeface(null, Typeface.ITALIC);
                            scoreB.setTypeface(null, Typeface.ITALIC);
                        } else {
                            playerA.setText(gameConfig.getPlayerName(0) + " (ties)");
                            playerB.setText(gameConfig.getPlayerName(1) + " (ties)");
                            scoreA.setText("" + gameConfig.score1);
                            scoreB.setText("" + gameConfig.score2);

                            playerA.setTypeface(null, Typeface.NORMAL);
                            scoreA.setTypeface(null, Typeface.NORMAL);
                            playerB.setTypeface(null, Typeface.NORMAL);
                            scoreB.setTypeface(null, Typeface.NORMAL);
                        }
                    }
                }
                // Yes restores exactly what was captured above, undoing the resetNetworkPlayers
                // and gameId changes that onResume made after this dialog was built.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gameConfig.player[0] = player0;
                        gameConfig.player[1] = player1;
                        gameConfig.gameId = gameId;
                        gameConfig.isPlayingNetwok = isPlayingNetwork;

                        Intent intent = new Intent(activity, GameActivity.class);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining drops the saved board: no game in progress, no game id, pieces
                        // value reset.
                        gameConfig.gameInProgress = false;
                        gameConfig.gameId = -1;
                        dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                applyDialogButtonTheme(dialog);
            }
            // Runs whether or not a dialog was shown, so a later onClickPlay or onResume starts
            // from no board unless Yes restores the id.
            gameConfig.gameId = -1;
        }

        /**
         * Answers a remote invitation. turn is the seat played on this device: that side's spinner
         * lists local players and the other side's lists network players. Accepting sends "3,"
         * plus the token back over Bluetooth or to remoteIp on startingPort + 1 and starts the
         * game as guest; rejecting sends "4" and resets the network seats.
         */
        void showInivitationDialog(final String remoteName, final String remoteIp, final int turn, final String remoteRegion, final BluetoothDevice remoteDevice, final String token) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_accept, null);
            builder.setView(view);
            TextView textView = (TextView) view.findViewById(R.id.text_message);
            TextView textNameA = (TextView) view.findViewById(R.id.playerx_label);
            final Spinner playerA = (Spinner) view.findViewById(R.id.playerx_spinner);
            TextView textNameB = (TextView) view.findViewById(R.id.playerx_label2);
            final Spinner playerB = (Spinner) view.findViewById(R.id.playerx_spinner2);

            // The position maps are rebuilt, since players may have been added since the resume.
            networkLessPlayerToPlayerId = new ArrayList<>();
            networkedPlayerToPlayerId = new ArrayList<>();
            List<String> spinnerValuesA = getNetworklessSpinnerValues();
            List<String> spinnerValuesB = getNetworkedSpinnerValues();
            // For turn 1 the lists swap, so the local list always sits under the seat labelled
            // You.
            if (turn == 1) {
                List<String> temp = spinnerValuesA;
                spinnerValuesA = spinnerValuesB;
                spinnerValuesB = temp;
            }

            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, spinnerValuesA);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playerA.setAdapter(dataAdapter1);

            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, spinnerValuesB);
            dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playerB.setAdapter(dataAdapter2);

            // A spinner position is turned into a full-list position through the matching map,
            // then into a player id; lookup failures are ignored and the seat keeps its value.
            playerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    try {
                        if (turn == 0) {
                            gameConfig.player[0] = getPlayerId(networkLessPlayerToPlayerId.get(position));
                        } else {
                            gameConfig.player[0] = getPlayerId(networkedPlayerToPlayerId.get(position));
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            playerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    try {
                        if (turn == 1) {
                            gameConfig.player[1] = getPlayerId(networkLessPlayerToPlayerId.get(position));
                        } else {
                            gameConfig.player[1] = getPlayerId(networkedPlayerToPlayerId.get(position));
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Built once so the invitation text and the starting toast show the same location.
            final String remoteLocation = getRemoteLocationString(remoteIp, remoteRegion);
            textView.setText(remoteName + remoteLocation + " is inviting you to play Carrom 3D. You will be playing for " + ((turn == 0) ? "white" : "black") + ".");
            if (turn == 0) {
                textNameA.setText("You");
                textNameB.setText("Network");
                // k is the local seat's full-list position; indexOf finds its row in the local
                // list so the current player stays selected, while a non-type-0 seat falls back to
                // the first row.
                int k = getSelectedId(gameConfig.player[0]);
                if (gameConfig.getPlayerType(0) == 0) {
                    playerA.setSelection(networkLessPlayerToPlayerId.indexOf(k));
                } else {
                    playerA.setSelection(0);
                }
                playerB.setSelection(0);
            } else if (turn == 1) {
                textNameB.setText("You");
                textNameA.setText("Network");
                int k = getSelectedId(gameConfig.player[1]);
                if (gameConfig.getPlayerType(1) == 0) {
                    playerB.setSelection(networkLessPlayerToPlayerId.indexOf(k));
                } else {
                    playerB.setSelection(0);
                }
                playerA.setSelection(0);
            }

            final PlaceholderFragment fragment = this;
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The token is stored before the reply is sent so the acceptance message and
                    // later game traffic use the same value.
                    gameConfig.networkToken = token;
                    if (gameConfig.useBluetooth) {
                        BTUnicastClient unicastClient = new BTUnicastClient(remoteDevice.getAddress(), fragment.getActivity());
                        unicastClient.sendMessage("3," + gameConfig.networkToken);
                    } else {
                        UnicastClient unicastClient = new UnicastClient(remoteIp, gameConfig.startingPort + 1);
                        unicastClient.sendMessage("3," + gameConfig.networkToken);
                    }
                    // For Bluetooth, the thread waits one second after sending the acceptance
                    // before the game screen opens.
                    if (gameConfig.useBluetooth) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                    Toast.makeText(fragment.getActivity(), "The game with " + remoteName + remoteLocation + " is starting...", Toast.LENGTH_SHORT).show();
                    gameConfig.remoteIp = remoteIp;
                    // This device joins as guest, not host, and remoteIp is kept for the game to
                    // reach the inviter.
                    gameConfig.isNetwokHost = false;
                    gameConfig.isPlayingNetwok = true;
                    dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
                    Intent intent = new Intent(fragment.getActivity(), GameActivity.class);
                    fragment.startActivity(intent);

                }
            });

            // Rejection notifies the inviter with message "4" over the same transport, then puts
            // local defaults back in the network seats.
            builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (gameConfig.useBluetooth) {
                        BTUnicastClient unicastClient = new BTUnicastClient(remoteDevice.getAddress(), fragment.getActivity());
                        unicastClient.sendMessage("4");
                    } else {
                        UnicastClient unicastClient = new UnicastClient(remoteIp, gameConfig.startingPort + 1);
                        unicastClient.sendMessage("4");
                    }
                    try {
                        resetNetworkPlayers();
                        loadSpinners();
                    } catch (Exception e) {
                    }
                }
            });

            // Any earlier invitation is dismissed first so only the newest one stays on screen.
            if (invitationDialog != null) {
                try {
                    invitationDialog.dismiss();
                } catch (Exception e) {

                }
            }

            invitationDialog = builder.create();
            invitationDialog.show();

            applyDialogButtonTheme(invitationDialog);
        }

        /**
         * Shows a cancellable waiting dialog whose message is updated by a WaitingThread.
         * Cancelling sets the thread's done flag and resets the network seats. A previous waiting
         * dialog is dismissed first.
         */
        void showWaitingForDialog(String title, String msg1, String msg2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_waiting, null);
            builder.setView(view);
            TextView textWaitingMessage = (TextView) view.findViewById(R.id.wating_message);
            // The thread is created before the dialog so the Cancel listener can stop it, but it
            // only gets the dialog and starts after show, when the dialog exists.
            waitingThread = new WaitingThread(this, textWaitingMessage, title, msg1, msg2);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the waiting thread through its done flag instead of interrupting it.
                    waitingThread.done = true;
                    try {
                        resetNetworkPlayers();
                        loadSpinners();
                    } catch (Exception e) {
                    }
                }
            });

            if (waitingDialog != null) {
                try {
                    waitingDialog.dismiss();
                } catch (Exception e) {

                }
            }

            waitingDialog = builder.create();
            waitingDialog.show();

            applyDialogButtonTheme(waitingDialog);
            waitingThread.dialog = waitingDialog;
            waitingThread.start();
        }

        /**
         * Shown when the two devices cannot play each other; it only informs and has a Close
         * button that does nothing more.
         */
        void showVersionNotCompatibleDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Carrom 3D apps running in the two devices are not compatible. Update both the devices to the latest version to play in the network.");
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();

            applyDialogButtonTheme(dialog);
        }

        String getRemoteLocationString(String remoteIp, String remoteRegion) {
            String remoteLocation;
            if (remoteIp == null && remoteRegion != null) {
                remoteLocation = "(@" + remoteRegion + ")";
            } else if (remoteIp != null && remoteRegion == null) {
                remoteLocation = "(@" + remoteIp + ")";
            } else if (remoteIp == null || remoteRegion == null) {
                remoteLocation = "";
            } else {
                remoteLocation = "(@" + remoteIp + "-" + remoteRegion + ")";
            }
            return remoteLocation;
        }

    }
}
