import java.util.Enumeration;
import java.util.Vector;

public class Player implements InputHandler {
    /** shared list of all players */
    private static Vector players = new Vector();
    /**
     * Null means no player is taking a turn; noActivePlayer reports this.
     */
    private static Player current = null;
    private Vector units;
    private GameData map;
    private Unit selected;
    /** enemy unit chosen as the target while checking for reachable enemies */
    private Unit target;
    /** turn state of the player */
    private int state;
    /** threat weights per map cell, used to pick a movement goal */
    private byte[][] threat;
    private State stateSelect;
    private State stateMove;
    private State stateAttack;
    private State stateCheck;
    private State stateWait;
    private State stateRetreat;
    private State stateDone;
    private Object memCancel;
    private Object memSelect;
    private Object memAttack;
    private Object memAttackDone;
    private Object memFinish;
    private Object memMiss;
    private Object memEnd;
    private Navigator navigator;
    private long elapsed = 0;
    private long timer = 0; //delay used when scheduling transitions and movement steps
    private int sleep = 0; //number of checks that found no enemy in reach
    
    /**
     * The constructor is private, so every player is made here and added to the shared list.
     */
    public static Player create(GameData aMap) {
        Player player;
        player = new Player(aMap);
        players.addElement(player);
        return player;
    }
    
    /** activate the first player who hasn't finished their move yet */
    public static void activateFirstReady(){
        // If no player is in state 0, current stays null and no turn begins.
        current = null;
        for(int i = 0; i < players.size(); i++) {
            Player p = (Player)players.elementAt(i);
            if(p.getState() == 0) {
                current = p;
                current.beginTurn();
                break;
            }
        }
    }
    
    public static Enumeration allPlayers() {
        return players.elements();
    }
    
    public static int playerCount() {
        return players.size();
    }

    /** search all players for a unit with the given id */
    public static Unit findUnitById(int index) {
        // Matches on the unit's kind field and returns the first match, in player order and then
        // roster order; a negative id never matches.
        if (index < 0) return null;
        for(Enumeration ps = players.elements(); ps.hasMoreElements();) {
            Player p = (Player)ps.nextElement();
            for(Enumeration es = p.units(); es.hasMoreElements();) {
                Unit e = (Unit)es.nextElement();
                if(e.kind == index) {
                    return e;
                }
            }
        }
        return null;
    }
    
    /** removes the unit from the roster of every player */
    public static void removeFromAll(Unit t) {
        // After this call the unit's player is null, whichever player held it.
        for(Enumeration ps = players.elements(); ps.hasMoreElements();) {
            Player p = (Player)ps.nextElement();
            p.removeUnit(t);
        }
    }
    
    public static void releaseBuffers() {
            // These are rebuilt later: findPath reallocates both lists and entering the move state
            // creates a new path.
            openList = null;
            closedList = null;
            pathNode = null;
            if(path != null) {
                path.removeAllElements();
                path = null;
            }
    }
    
    /** empty the entire set of players */
    public static void resetAll() {
        current = null;
        players.removeAllElements();
    }
    
    public static boolean noActivePlayer() {
        return current == null;
    }
    
    /** determine which player needs to be animated, or signal the next player to begin */
    public static void updateActive(long anInterval) {
        if(current != null) {
            // A player in state 1 is passed over just like a finished one.
            if(!current.isDone() && current.getState() != 1) current.advance(anInterval);
            else {
                // If current is no longer in the list, indexOf gives -1 and play restarts at the
                // first player. After the last player, current becomes null and the round ends.
                int i = players.indexOf(current) + 1;
                if(i < players.size()) {
                    current = (Player)players.elementAt(i);
                    current.beginTurn();
                } else current = null;
            }
        }
    }
    
    private Player(GameData aMap) {
        this.selected = null;
        this.map = aMap;
        this.units = new Vector();
        this.state = 0;
        // Indexed [x][y], one weight per map cell.
        this.threat = new byte[this.map.width()][this.map.height()];
        this.stateSelect = new State();
        this.stateMove = new State();
        this.stateAttack = new State();
        this.stateCheck = new State();
        this.stateWait = new State();
        this.stateRetreat = new State();
        this.stateDone = new State();
        this.memCancel = new Object();
        this.memSelect = new Object();
        this.memAttack = new Object();
        this.memAttackDone = new Object();
        this.memFinish = new Object();
        this.memMiss = new Object();
        this.memEnd = new Object();
        // Select leads to Move, Attack, Wait or Done. Every other state returns to Select on
        // memCancel, so each unit's turn ends by re-entering Select, which picks the next unit.
        this.stateSelect.addTransition(this.memSelect, this.stateMove);
        this.stateSelect.addTransition(this.memAttack, this.stateAttack);
        this.stateSelect.addTransition(this.memFinish, this.stateWait);
        this.stateSelect.addTransition(this.memEnd, this.stateDone);
        this.stateMove.addTransition(this.memAttack, this.stateAttack);
        this.stateMove.addTransition(this.memCancel, this.stateSelect);
        this.stateWait.addTransition(this.memCancel, this.stateSelect);
        this.stateAttack.addTransition(this.memSelect, this.stateMove);
        this.stateAttack.addTransition(this.memAttackDone, this.stateCheck);
        this.stateAttack.addTransition(this.memCancel, this.stateSelect);
        // With a target in reach Check goes to Retreat. Otherwise it goes back to Move for another
        // movement round.
        this.stateCheck.addTransition(this.memMiss, this.stateRetreat);
        this.stateCheck.addTransition(this.memSelect, this.stateMove);
        this.stateCheck.addTransition(this.memCancel, this.stateSelect);
        this.stateRetreat.addTransition(this.memSelect, this.stateMove);
        this.stateRetreat.addTransition(this.memCancel, this.stateSelect);
        this.navigator = new Navigator(this);
    }
    
    /** keep track of which phase the player is at in their progression */
    public void setState(int s) {
        // State 0 makes the player eligible in activateFirstReady; updateActive skips a player in
        // state 1.
        state = s;
    }
    
    public int getState() {
        return state;
    }
    
    /** add a Unit to the list of all units under the current Player to be animated */
    public void addUnit(Unit u) {
        // This back link is cleared again by removeUnit.
        u.player = this;
        this.units.addElement(u);
    }
    
    /** removes a Unit from the roster that is assigned to the current Player */
    public void removeUnit(Unit u) {
        u.player = null;
        this.units.removeElement(u);
    }
    
    /** number of Units registered to the current Player */
    public int unitCount() {
        return this.units.size();
    }
    
    /** get a list of all Units associated with the current Player */
    public Enumeration units() {
        return this.units.elements();
    }
    
    /** begin activate the current Player's ability to run through their Units */
    public void beginTurn() {
        // Entering Select picks the unit after selected. Since selected is reset to null after the
        // last unit, each turn starts from the first unit.
        this.navigator.setCurrent(this.stateSelect);
    }
    
    public boolean isDone() {
        return this.navigator.getCurrent() == this.stateDone;
    }
    
    /** advance timers, step the selected unit along its path and trigger state transitions */
    public void advance(long anInterval) {
        this.elapsed += anInterval;
        // Indexed [dx+1][dy+1] for dx and dy from -1 to 1. For example dx=1, dy=0 gives
        // direction[2][1] = 7; the centre, -1, means no move.
        int[][] direction = new int[][]{{1, 0, 3}, {2, -1, 5}, {4, 7, 6}};
        this.navigator.update(anInterval);
        State s = this.navigator.getCurrent();
        if(s == this.stateMove) {
            // Units on visible cells step every 500 ms so the move can be watched; units on hidden
            // cells move with no delay. The same timer delays the transitions scheduled in
            // changeState.
            if(this.map.hasUnit(this.selected.x, this.selected.y)) {
                this.map.occupy(this.selected.x, this.selected.y);
                this.timer = 500;
            } else this.timer = 0;
            if(this.elapsed > this.timer) {
                // Subtracting instead of zeroing carries leftover time into the next step.
                this.elapsed -= this.timer;
                // path holds the goal first, so its last element is the cell next to the unit.
                // Steps stop once the cursor reaches 0.
                if(this.path.size() > 0 && this.selected.getCursor() > 0) {
                    byte[] step = (byte[])this.path.lastElement();
                    this.path.removeElement(step);
                    int xd = step[0] - this.selected.x;
                    int yd = step[1] - this.selected.y;
                    // A step more than one cell away falls outside the table; the exception is
                    // caught and the unit stays put for that step.
                    try { this.map.moveUnitStep(this.selected, direction[xd + 1][yd + 1]); } catch(ArrayIndexOutOfBoundsException ignored) {}
                    this.map.clearHighlights();
                    this.map.markSelected(this.selected);
                } else if(this.selected.getCursor() >= 5) {
                    this.navigator.handleEvent(this.memAttack);
                } else this.navigator.handleEvent(this.memCancel);
            }
        } else if(s == this.stateRetreat) {
            // Retreat lasts until the map's shots have landed, then another movement
            // round starts.
            if(this.map.shots.size() == 0) this.navigator.handleEvent(this.memSelect);
        }
    }
    
    public void clearThreat() {
        for(int i = 0; i < this.threat.length; i++) {
            for(int j = 0; j < this.threat[i].length; j++) {
                this.threat[i][j] = 0;
            }
        }
    }
    
    public void applyPhaseThreat(int kind) {
        // Group 1 weights cells by enemy distance; group 2 adds reach weights on top of that. Any
        // other value leaves the matrix all zero, so the move state finds no goal.
        switch(kind) {
            case 1:
                this.addEnemyThreat();
                break;
            case 2:
                this.addReachThreat();
                break;
        }
    }
    
    /** enemy threat matrix for locations, which defines threat values depending on the current distance away from enemy units */
    public void addEnemyThreat() {
        // Requires selected to be set, since its range gives the radius. Each enemy not of tier 12
        // adds weight to every passable cell within range+1 of it on both axes.
        for(Enumeration pe = Player.players.elements(); pe.hasMoreElements();) {
            Player other = (Player)pe.nextElement();
            if(other != this) {
                for(Enumeration ue = other.units(); ue.hasMoreElements();) {
                    Unit enemy = (Unit)ue.nextElement();
                    if(enemy.tier == 12) continue;
                    int r = this.selected.getRange();
                    for(int xi = enemy.x - r - 1; xi <= enemy.x + r + 1; xi++) {
                        for(int yi = enemy.y - r - 1; yi <= enemy.y + r + 1; yi++) {
                            if(this.map.isWall(xi, yi)) continue;
                            else if(this.map.isWater(xi, yi)) continue;
                            else if(this.map.hasObject(xi, yi) && this.map.getItem(xi, yi).blocking) continue;
                            else if(this.map.isFire(xi, yi)) continue;
                            else if(this.map.isCovered(xi, yi)) continue;
                            if(this.map.blockedBetween(this.selected.x, this.selected.y, xi, yi)) continue;
                            // The weight grows with distance. An enemy at (5,5) adds 2+1+1 = 4 to
                            // cell (7,6) and 1 to its own cell. Sums from several enemies are held
                            // in a byte and wrap above 127.
                            this.threat[xi][yi] += (byte)(Math.abs(xi - enemy.x) + Math.abs(yi - enemy.y) + 1);
                        }
                    }
                }
            }
        }
    }
    
    /** enemy threat matrix with additional weight for locations which indicate enemies currently in reach as having a higher precedence */
    public void addReachThreat() {
        // The distance weights come first; the loops below only add to them.
        this.addEnemyThreat();
        
        // Scans the square of radius cursor around the unit; a cursor of 3 gives 7×7 cells. Only
        // covered cells in it contribute, and each of their open neighbours gains 1.
        for(int i = this.selected.x - this.selected.getCursor(); i <= this.selected.x + this.selected.getCursor(); i++) {
            for(int j = this.selected.y - this.selected.getCursor(); j <= this.selected.y + this.selected.getCursor(); j++) {
                if(this.map.isCovered(i, j)) {
                    for(int xi = i - 1; xi <= i + 1; xi++) {
                        for(int yi = j - 1; yi <= j + 1; yi++) {
                            if(this.map.isWater(xi, yi)) continue;
                            else if(this.map.hasObject(xi, yi) && this.map.getItem(xi, yi).blocking) continue;
                            else if(this.map.isFire(xi, yi)) continue;
                            else if(this.map.isCovered(xi, yi)) continue;
                            if(this.map.blockedBetween(this.selected.x, this.selected.y, xi, yi)) continue;
                            this.threat[xi][yi]++;
                        }
                    }
                    for(Enumeration pe = Player.players.elements(); pe.hasMoreElements();) {
                        Player other = (Player)pe.nextElement();
                        if(other != this) {
                            for(Enumeration ue = other.units(); ue.hasMoreElements();) {
                                Unit enemy = (Unit)ue.nextElement();
                                for(int xi = i - 1; xi <= i + 1; xi++) {
                                    for(int yi = j - 1; yi <= j + 1; yi++) {
                                        if(xi == i && yi == j) continue;
                                        if(this.map.isInAttackRange(xi, yi, enemy.x, enemy.y) && enemy.tier != 12) {
                                            int[][] reach = this.map.reachTiles(xi, yi, enemy.x, enemy.y);
                                            
                                            // A neighbour gains +5 at most once per enemy: the
                                            // first reach tile that hits the covered cell ends the
                                            // search.
                                            for(int k = 0; k < reach.length; k++) {
                                                if(reach[k][0] == i && reach[k][1] == j) {
                                                    this.threat[xi][yi] += 5;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    public void changeState(State aState) {
        if(aState == this.stateSelect) {
            // An empty roster ends the turn at once.
            if(this.units.size() > 0) {
                if(this.selected == null) {
                    this.selected = (Unit)this.units.firstElement();
                } else {
                    int i = this.units.indexOf(this.selected) + 1;
                    if(i >= this.units.size()) {
                        this.selected = null;
                        this.navigator.handleEvent(this.memEnd);
                        return;
                    } else this.selected = (Unit)this.units.elementAt(i);
                }
                this.selected.tick();
                // Visible units transition at once with the cursor shown. Hidden ones schedule the
                // transition after timer.
                if(this.map.hasUnit(this.selected.x, this.selected.y)) {
                    this.map.setCursorVisible(true);
                    this.map.occupy(this.selected.x, this.selected.y);
                    // Tiers 10 and 11 only go through the wait state; all other tiers start with
                    // the attack state.
                    if(this.selected.tier == 10 || this.selected.tier == 11) this.navigator.handleEvent(this.memFinish);
                    else {
                        // sleep counts misses for the current unit only.
                        sleep = 0;
                        this.navigator.handleEvent(this.memAttack);
                    }
                } else {
                    this.map.setCursorVisible(false);
                    if(this.selected.tier == 10 || this.selected.tier == 11) this.navigator.schedule(this.timer, this.memFinish);
                    else {
                        sleep = 0;
                        this.navigator.schedule(this.timer, this.memAttack);
                    }
                }
            } else {
                this.selected = null;
                this.navigator.handleEvent(this.memEnd);
            }
        } else if(aState == this.stateMove) {
            // Threat weights are rebuilt for every movement round from the current positions.
            this.clearThreat();
            this.applyPhaseThreat(this.selected.group);
            this.map.clearHighlights();
            this.map.markSelected(this.selected);
            path = new Vector();
            pathNode = null;
            // Group 0 gets no goal. path stays empty, so advance moves straight on to attack or
            // cancel.
            if(this.selected.group != 0) {
                for(int p = 0; p < 3; p++)
                    this.map.placeTile(142 + p);
                for(int p = 0; p < 2; p++)
                    this.map.placeTile(146 + p);
                for(int p = 0; p < 6; p++)
                    this.map.placeTile(148 + p);
                for(int p = 0; p < 9; p++)
                    this.map.placeTile(154 + p);
                for(int p = 0; p < 3; p++)
                    this.map.placeTile(163 + p);
                for(int p = 0; p < 4; p++)
                    this.map.placeTile(180 + p);

                
                // The highest weight wins, and ties go to the cell nearer the unit by Manhattan
                // distance. A cell counts only if findPath reaches it. goalX and goalY start at 0,0,
                // so the first comparison is against threat[0][0].
                int goalX = 0;
                int goalY = 0;
                int goalDistance = Integer.MAX_VALUE;
                for(int cx = 0; cx < this.map.width(); cx++) {
                    for(int cy = 0; cy < this.map.height(); cy++) {
                        if(this.threat[cx][cy] != 0) {
                            int distance = Math.abs(this.selected.x - cx) + Math.abs(this.selected.y - cy);
                            if(this.threat[goalX][goalY] < this.threat[cx][cy] || (this.threat[goalX][goalY] == this.threat[cx][cy] && distance < goalDistance)) {
                                pathNode = this.findPath(this.selected.x, this.selected.y, cx, cy);
                                if(pathNode != null) {
                                    goalX = cx;
                                    goalY = cy;
                                    goalDistance = distance;
                                }
                            }
                        }
                    }
                }
                // The search is repeated for the winner because every findPath call rebuilds the
                // shared lists, and the walk below needs the closed list from the winning search.
                // If goalDistance is still MAX_VALUE nothing was reachable and pathNode is null.
                if(goalDistance != Integer.MAX_VALUE) {
                    pathNode = this.findPath(this.selected.x, this.selected.y, goalX, goalY);
                }
                
                // walk back from the goal through the parent links, collecting the steps
                while(pathNode != null) {
                    // The start cell is never stored, so the step next to the unit ends up last in path.
                    if(pathNode[0] != this.selected.x || pathNode[1] != this.selected.y) {
                        this.path.addElement(pathNode);
                    } else break;
                    byte parentX = this.pathNode[4];
                    byte parentY = this.pathNode[5];
                    pathNode = this.findNode(this.closedList, this.closedCount, parentX, parentY);
                    // A broken parent chain drops the whole route rather than keep only part of
                    // it.
                    if(pathNode == null) {
                        this.path.removeAllElements();
                        break;
                    }
                }
                this.openList = null;
                this.closedList = null;
                this.map.setPathShown(true);
            }
            elapsed = 0; //restart step timing
        } else if(aState == this.stateAttack) {
            // Records the unit's own cell; the check state overwrites these with the target's
            // cell.
            this.selected.targetX = this.selected.x;
            this.selected.targetY = this.selected.y;
            this.map.setMode(0);
            this.map.commitUnit(this.selected);
            if(this.map.hasUnit(this.selected.x, this.selected.y)) {
                this.map.occupy(this.selected.x, this.selected.y);
            }
            
            // The same 5-point gate as in advance.
            if(this.selected.getCursor() >= 5) this.navigator.schedule(this.timer, this.memAttackDone);
            else this.navigator.handleEvent(this.memCancel);
            
        } else if(aState == this.stateWait) {
            int found = 0;
            // The loop stops at the first hit. Each reachable unit of another player within 9
            // cells gets its own 15% roll, so two such units give about 1 - 0.85² ≈ 28%.
            for(Enumeration pe = Player.players.elements(); pe.hasMoreElements() && found == 0;) {
                Player other = (Player)pe.nextElement();
                if(other != this) for(Enumeration oe = other.units(); oe.hasMoreElements() && found == 0;) {
                    Unit o = (Unit)oe.nextElement();
                    int dist = Math.max(Math.abs(this.selected.x - o.x), Math.abs(this.selected.y - o.y));
                    if(this.map.canReach(this.selected.x, this.selected.y, o.x, o.y, null) && dist <= 9
                            && UrbanTactics.random(100) < 15) {
                        // This flag tells onStateExit of the wait state to clear the unit's reach.
                        this.selected.cooldowns[3] = 1;
                        if(this.map.hasUnit(this.selected.x, this.selected.y)) {
                            // fillVisible fills this shift, which is then added to the item's
                            // offset.
                            int[] shift = new int[]{0,0};
                            this.map.fillVisible(selected.x, selected.y, shift);
                            MapItem fx = this.map.findItem(6);
                            if(fx != null) {
                                fx.offsetX += shift[0];
                                fx.offsetY += shift[1];
                                this.map.placeItem(fx);
                            }
                        }
                        found = 1;
                    }
                }
            }
            // Either way the unit's turn ends back in Select.
            this.navigator.schedule(this.timer, this.memCancel);
        } else if(aState == this.stateCheck) {
            boolean found = false;
            for(Enumeration pe = Player.players.elements(); pe.hasMoreElements() && !found;) {
                Player other = (Player)pe.nextElement();
                if(other != this) for(Enumeration oe = other.units(); oe.hasMoreElements() && !found;) {
                    Unit o = (Unit)oe.nextElement();
                    // Tier 12 units are never targets, as in the threat weights.
                    if(o.tier == 12) continue;
                    // Chebyshev distance: a diagonal step counts as 1, so units 2 and 3 cells
                    // apart on the two axes are 3 apart.
                    int dist = Math.max(Math.abs(o.x - this.selected.x), Math.abs(o.y - this.selected.y));
                    if(this.map.canReach(this.selected.x, this.selected.y, o.x, o.y, null)) {
                        // group is set whenever any enemy is reachable, even one out of range.
                        // This changes which threat phase the next movement round uses.
                        this.selected.group = Unit.types[this.selected.tier];
                        if(dist <= this.selected.getRange()) {
                            this.target = o;
                            found = true;
                            this.selected.targetX = this.target.x;
                            this.selected.targetY = this.target.y;
                            this.map.setMode(0);
                            this.map.commitUnit(this.selected);
                            this.map.occupy(o.x, o.y);
                        }
                    }
                }
            }
            // With no target, the first miss gives another movement round and the second ends the
            // unit's turn.
            if(found) this.navigator.schedule(this.timer, this.memMiss);
            else {
                this.sleep += 1;
                this.map.setMode(0);
                if(this.sleep > 1) this.navigator.schedule(timer, this.memCancel);
                else this.navigator.handleEvent(this.memSelect);
            }
        } else if(aState == this.stateRetreat) {
            // Requires target from the check state. The unit fires at the target's cell at a cost
            // of 5 cursor points, and advance waits for the shot to land.
            this.selected.pattern = 0;
            this.map.setMode(0);
            this.map.fireAt(this.selected, this.target.x, this.target.y);
            this.selected.setCursor(this.selected.getCursor() - 5);
        } else if(aState == this.stateDone) {
            this.map.setMode(0);
        }
    }
    
    public void onStateExit(State aState) {
        if(aState == this.stateMove) {
            this.map.clearHighlights();
            this.clearThreat();
        } else if(aState == this.stateWait) {
            // Reach is cleared only when the wait state set the flag.
            if(this.selected.cooldowns[3] > 0) this.map.clearReach(this.selected);
        }
    }
    
    /** Null indicates a signal for not reachable and thus not worth going to */
    private static byte[] pathNode;
    /**
     * This storage is static and shared by all players, so only one path search can run at a time.
     */
    private static int openCount;
    private static byte[][] openList;
    private static int closedCount;
    private static byte[][] closedList;
    private static Vector path;
    
    /**
     * Nodes are [x, y, g, h, parentX, parentY]. Returns the goal node, or null if it can't be
     * reached. Coordinates and costs are bytes, so they must stay below 128. Each cell appears at
     * most once per list, so width*height slots always suffice.
     */
    public byte[] findPath(int startX, int startY, int goalX, int goalY) {
            int mapWidth = this.map.width();
            int mapHeight = this.map.height();
            this.openList = new byte[mapWidth * mapHeight][6];
            this.closedList = new byte[mapWidth * mapHeight][6];
            this.openCount = 0;
            this.closedCount = 0;
            byte[] node = this.newNode((byte)startX, (byte)startY, (byte)0, (byte)(Math.abs(goalX - startX) + Math.abs(goalY - startY)));
            this.openCount = this.addNode(this.openList, this.openCount, node);
            while(true) {
                    node = this.cheapestOpen(this.openList, this.openCount);
                    this.openCount = this.removeNode(this.openList, this.openCount, node);
                    // An empty open list yields null, meaning the goal is unreachable.
                    if(node == null) return null;
                    // The goal is tested on removal and returned before it is closed. Its parent,
                    // however, is already in the closed list.
                    if(node[0] == goalX && node[1] == goalY) {
                            return node;
                    }
                    for(int dx = -1; dx <= 1; dx++) {
                            for(int dy = -1; dy <= 1; dy++) {
                                    int neighborX = node[0] + dx;
                                    int neighborY = node[1] + dy;
                                    if(neighborX >= 0 && neighborY >= 0 && neighborX < mapWidth && neighborY < mapHeight && (neighborX != node[0] || neighborY != node[1])) {
                                        if(this.map.isWater(neighborX, neighborY)) continue;
                                        else if(this.map.isFire(neighborX, neighborY)) continue;
                                        else if(this.map.isCovered(neighborX, neighborY)) continue;
                                        if(this.map.blockedBetween(node[0], node[1], neighborX, neighborY)) continue;
                                        if(this.map.hasObject(neighborX, neighborY) && this.map.getItem(neighborX, neighborY).blocking) continue;
                                        if(Math.abs(dx) + Math.abs(dy) <= 1) { //only horizontal and vertical steps are expanded
                                                byte[] neighbor = newNode((byte)neighborX, (byte)neighborY, (byte)(node[2] + 1), (byte)(Math.abs(goalX - startX) + Math.abs(goalY - startY)));
                                                neighbor[4] = node[0];
                                                neighbor[5] = node[1];
                                                byte[] openNode = this.findNode(this.openList, this.openCount, neighbor[0], neighbor[1]);
                                                byte[] closedNode = this.findNode(this.closedList, this.closedCount, neighbor[0], neighbor[1]);
                                                // A cheaper copy replaces the entry in whichever
                                                // list holds the cell; a closed cell is updated
                                                // there, not reopened.
                                                if(openNode != null) {
                                                    if(openNode[2] + openNode[3] > neighbor[2] + neighbor[3]) {
                                                        this.openCount = this.removeNode(this.openList, this.openCount, openNode);
                                                        this.openCount = this.addNode(this.openList, this.openCount, neighbor);
                                                    }
                                                } else if(closedNode != null) {
                                                    if(closedNode[2] + closedNode[3] > neighbor[2] + neighbor[3]) {
                                                        this.closedCount = this.removeNode(this.closedList, this.closedCount, closedNode);
                                                        this.closedCount = this.addNode(this.closedList, this.closedCount, neighbor);
                                                    }
                                                } else {
                                                        this.openCount = this.addNode(this.openList, this.openCount, neighbor);
                                                }
                                        }
                                    }
                            }
                    }
                    // A node is closed only after all its neighbours are handled.
                    this.closedCount = this.addNode(this.closedList, this.closedCount, node);
            }
    }

    
    /**
     * Parent -1,-1 marks the start node.
     */
    public byte[] newNode(byte x, byte y, byte g, byte h) {
            byte[] node = new byte[6];
            node[0] = x;
            node[1] = y;
            node[2] = g;
            node[3] = h;
            node[4] = -1; // no parent X
            node[5] = -1; // no parent Y
            return node;
    }
    
    /**
     * Only a strictly lower f replaces, so on ties the earliest entry wins. An empty list gives
     * null.
     */
    public byte[] cheapestOpen(byte[][] nodes, int k) {
            byte[] cheapest = null;
            for(int pos = 0; pos < k; pos++) {
                if(pos == 0) cheapest = nodes[pos];
                else if(nodes[pos][2] + nodes[pos][3] < cheapest[2] + cheapest[3]) {
                        cheapest = nodes[pos];
                }
            }
            return cheapest;
    }
    
    /**
     * There is no capacity check; this relies on findPath's width*height sizing.
     */
    public int addNode(byte[][] to, int len, byte[] what) {
            to[len] = what;
            return len + 1; // increasing size value
    }
    
    /**
     * Matches by reference. The count drops by one even if nothing matched, so pass only an
     * element that is in the list.
     */
    public int removeNode(byte[][] from, int len, byte[] what) {
            for(int i = 0; i < len; i++) {
                if(from[i] == what) {
                    for(int o = i; o < len - 1; o++) { // move all elements after target over
                            from[o] = from[o + 1];
                    }
                }
            }
            return len - 1; // decreasing size value
    }
    
    /**
     * Returns the first entry at that cell.
     */
    public byte[] findNode(byte[][] nodes, int len, int x, int y) {
            for(int pos = 0; pos < len; pos++) {
                if(nodes[pos][0] == x && nodes[pos][1] == y) {
                    return nodes[pos];
                }
            }
            return null;
    }

}
