/*
 * Holds one saved word-game position (a rack of tiles, a square board grid, three option flags and
 * a name) and converts it to and from a flat JSON object. fromJson reads the rack and board as
 * strings with one character per square, board in row-major order. A parallel string marks blanks,
 * and an optional digit string holds bonus ordinals; toJson writes the same keys back. The two
 * copying constructors build a new Square for every cell.
 */
package app.board;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import fenravik.SquareBonus;

public class GameState {
    /**
     * Tiles in hand; a rack character '.' is loaded as a blank square.
     */
    private Square[] rack;
    /**
     * Indexed [row][column]; the methods here treat it as square, using board.length for both
     * dimensions.
     */
    private Square[][] board;
    private boolean fastPlay;
    private String savedName;
    private boolean facebookMessenger;
    private boolean useCustomBoard;

    public GameState() {
    }

    /**
     * Returns null instead of throwing when any of the four required string keys is missing or
     * mistyped. The three flags and custom_board are optional, defaulting to false and null.
     */
    public static GameState fromJson(JSONObject root) {
        GameState gameState = new GameState();
        try {
            gameState.setSavedName(root.getString("board_saved_name"));
            String rackLetters = root.getString("board_rack");
            String boardLetters = root.getString("board_letters");
            String blankLetters = root.getString("blank_letters");
            String customBoard = null;
            boolean fastPlay = false;
            boolean facebookMessenger = false;
            boolean useCustomBoard = false;

            if(root.has("fast_play"))
                fastPlay = root.getBoolean("fast_play");
            if(root.has("facebook_messenger"))
                facebookMessenger = root.getBoolean("facebook_messenger");
            if(root.has("use_custom_board"))
                useCustomBoard = root.getBoolean("use_custom_board");
            if(root.has("custom_board"))
                customBoard = root.getString("custom_board");

            gameState.setFastPlay(fastPlay);
            gameState.setFacebookMessenger(facebookMessenger);
            gameState.setUseCustomBoard(useCustomBoard);

            // One square per character, so the rack "AB." gives three squares with only the last
            // flagged blank.
            Square[] rack = new Square[rackLetters.length()];
            for (int i = 0; i < rackLetters.length(); ++i) {
                char rackLetter = rackLetters.charAt(i);
                rack[i] = new Square(rackLetter, rackLetter == '.');
            }
            gameState.setRack(rack);

            // Rounds the square root of the letter count, so 225 letters give a side of 15;
            // blank_letters must be at least that long too.
            int size = (int) (Math.sqrt(boardLetters.length()) + 0.5);
            Square[][] board = new Square[size][size];
            for (int i = 0; i < size; ++i)
                for (int j = 0; j < size; ++j) {
                    int index = i * size + j;
                    char boardLetter = boardLetters.charAt(index);
                    // Cell (i, j) reads index i*size+j, so on a 15 by 15 board cell (2, 3) uses
                    // character 33, and a '.' there in blank_letters marks the tile blank.
                    char blankLetter = blankLetters.charAt(index);
                    board[i][j] = new Square(boardLetter, blankLetter == '.');
                    // Applied only when the flag is set and the string is present, otherwise
                    // squares keep their default bonus; each digit is taken as a SquareBonus
                    // ordinal, so '0' selects the first constant.
                    if (useCustomBoard && customBoard != null) {
                        int bonus = customBoard.charAt(index) - '0';
                        board[i][j].bonus = SquareBonus.values()[bonus];
                    }
                }
            gameState.setBoard(board);
        }catch(JSONException e) {
            return null;
        }
        return gameState;
    }

    /**
     * Mirrors fromJson's keys and row-major order, writing '.' or ' ' per cell into blank_letters.
     * custom_board is always written from the bonus ordinals, whatever the flag. On a
     * JSONException it logs and returns the keys already put.
     */
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("board_saved_name", getSavedName());
            String rackLetters = "";
            for(Square sq: getRack())
                rackLetters += sq;
            root.put("board_rack", rackLetters);
            String boardLetters = "";
            String blankLetters = "";
            String customBoard = "";
            int size = board.length;
            for(int i = 0; i < size; ++i)
                for(int j = 0; j < size; ++j) {
                    boardLetters += board[i][j];
                    customBoard += board[i][j].bonus.ordinal();
                    if(board[i][j].blank)
                        blankLetters += ".";
                    else
                        blankLetters += " ";
                }
            root.put("board_letters", boardLetters);
            root.put("blank_letters", blankLetters);
            root.put("fast_play", fastPlay);
            root.put("facebook_messenger", facebookMessenger);
            root.put("use_custom_board", useCustomBoard);
            root.put("custom_board", customBoard);

        } catch(JSONException e) {
            Log.e("WordBreaker", "Error saving saved boards");
        }
        return root;
    }

    public Square[][] getBoard() {
        return board;
    }

    public Square[] getRack() {
        return rack;
    }

    public String getSavedName() {
        return savedName;
    }

    /**
     * True only when every cell's letter is a space; the board must already be set.
     */
    public boolean isEmpty() {
        for(int i = 0; i < board.length; ++i)
            for(int j = 0; j < board[i].length; ++j)
                if(!board[i][j].isEmpty())
                    return false;
        return true;
    }

    public boolean isFacebookMessenger() {
        return facebookMessenger;
    }

    public boolean isFastPlay() {
        return fastPlay;
    }

    public void setFacebookMessenger(boolean facebookMessenger) {
        this.facebookMessenger = facebookMessenger;
    }

    public void setFastPlay(boolean fastPlay) {
        this.fastPlay = fastPlay;
    }

    public void setBoard(Square[][] board) {
        this.board = board;
    }

    public void setRack(Square[] rack) {
        this.rack = rack;
    }

    public void setSavedName(String savedName) {
        this.savedName = savedName;
    }

    public void setUseCustomBoard(boolean useCustomBoard) {
        this.useCustomBoard = useCustomBoard;
    }

    public boolean isUseCustomBoard() {
        return useCustomBoard;
    }

    /**
     * A null source returns early, leaving the name null, flags false and both arrays null;
     * otherwise every square is copied through the Square copy constructor.
     */
    public GameState(GameState gameState) {
        if(gameState == null)
            return;
        this.savedName = gameState.getSavedName();
        this.fastPlay = gameState.isFastPlay();
        this.facebookMessenger = gameState.isFacebookMessenger();
        this.useCustomBoard = gameState.isUseCustomBoard();
        this.rack = new Square[gameState.getRack().length];
        this.board = new Square[gameState.getBoard().length][gameState.getBoard().length];
        for(int i = 0; i < gameState.getRack().length; i++)
            this.rack[i] = new Square(gameState.getRack()[i]);
        for(int i = 0; i < gameState.getBoard().length; i++)
            for(int j = 0; j < gameState.getBoard().length; j++)
                this.board[i][j] = new Square(gameState.getBoard()[i][j]);
    }

    /**
     * Copies each passed square rather than keeping the caller's Square objects.
     */
    public GameState(final String savedName, Square[] rack, Square[][] board, boolean fastPlay, boolean facebookMessenger, boolean useCustomBoard) {
        this.savedName = savedName;
        this.fastPlay = fastPlay;
        this.facebookMessenger = facebookMessenger;
        this.useCustomBoard = useCustomBoard;
        this.rack = new Square[rack.length];
        this.board = new Square[board.length][board.length];
        for (int i = 0; i < rack.length; i++) {
            this.rack[i] = new Square(rack[i]);
        }
        for (int i = 0; i < board.length; i++) {
            for (int j = 0; j < board.length; j++) {
                this.board[i][j] = new Square(board[i][j]);
            }
        }

    }

}
