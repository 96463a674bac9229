/*
 * Holds a flat set of integer parameters. Each one is a private int with a public setter and
 * getter and no validation, so any int, including negatives, is stored exactly as given. Every
 * field starts at 0 until its setter is called, and setters can be called in any order because no
 * field depends on another. toString renders all of them as name=value pairs, giving a one-line
 * dump of the whole set.
 */
package NorneZo.Packager;

/**
 * Only the implicit default constructor exists, so a new instance has all 40 fields at 0, and no
 * method is synchronized, so an instance shared across threads gets no locking from this class.
 */
public class ParamPack {

	/**
	 * The spelling sealing_diatance_adjust is shared by the field, its getter and setter, and the
	 * toString key, so renaming it means changing all four places together.
	 */
	private int sealing_diatance_adjust;
    private int front_middle_tension;
    /**
     * need_grab_bar is an int rather than a boolean, and the class puts no bound on it, so any
     * value a caller passes, not just 0 or 1, comes back unchanged from getNeed_grab_bar.
     */
    private int need_grab_bar;

	public int getNeed_grab_bar() { return need_grab_bar; }
	public void setNeed_grab_bar(int need_grab_bar) { this.need_grab_bar = need_grab_bar; }

	public int getFront_middle_tension() { return front_middle_tension; }
	public void setFront_middle_tension(int front_middle_tension) { this.front_middle_tension = front_middle_tension; }
	public int getFilm_width() { return film_width; }
	public void setFilm_width(int film_width) { this.film_width = film_width; }

	/**
	 * film_width is declared after its accessors, which Java allows, and toString lists it after
	 * lifter_down_on rather than near the top.
	 */
	private int film_width;

	/**
	 * From here on, each field has its setter directly below it, while the matching getters are
	 * grouped later, starting at getHeat_temperature.
	 */
	private int heat_temperature;
	public void setHeat_temperature(int t) { heat_temperature = t; }
	private int heat_time;
	public void setHeat_time(int t) { heat_time = t; }
	private int stretch;
	public void setStretch(int t) { stretch = t; }
	private int heat_fan;
	public void setHeat_fan(int t) { heat_fan = t; }
	private int average_heat;
	public void setAverage_heat(int t) { average_heat = t; }
	private int rise_position;
	public void  setRise_position(int t) { rise_position = t; }
	private int tray;

	public void setTray(int t) {
		tray = t;
	}

	private int pack_condition;

	public void setPack_condition(int t) {
		pack_condition = t;
	}

	private int supply_speed;

	public void setSupply_speed(int t) {
		supply_speed = t;
	}

	private int pack_speed;

	public void setPack_speed(int t) {
		pack_speed = t;
	}

	private int depth;

	public void setDepth(int t) {
		depth = t;
	}

	private int width;

	public void setWidth(int t) {
		this.width = t;
	}

	private int bottom;

	public void setBottom(int t) {
		bottom = t;
	}

	private int height;

	public void setHeight(int t) {
		height = t;
	}

	/**
	 * front_middle_strain is a separate field from front_middle_tension, so setting one leaves the
	 * other unchanged.
	 */
	private int front_middle_strain;

	public void setFront_middle_strain(int t) {
		front_middle_strain = t;
	}

	private int front_side_strain;

	public void setFront_side_strain(int t) {
		front_side_strain = t;
	}

	private int rear_side_strain;

	public void setRear_side_strain(int t) {
		rear_side_strain = t;
	}

	/**
	 * both_sides_stretch and both_sides_strain are independent fields with similar names, so
	 * callers must use the matching setter and getter pair.
	 */
	private int both_sides_stretch;

	public void setBoth_sides_stretch(int t) {
		both_sides_stretch = t;
	}

	private int front_strain;

	public void setFront_strain(int t) {
		front_strain = t;
	}

	private int rear_strain;

	public void setRear_strain(int t) {
		rear_strain = t;
	}

	private int both_sides_strain;

	public void setBoth_sides_strain(int t) {
		both_sides_strain = t;
	}

	/**
	 * front_rear_stretch is distinct from front_rear_strain, which is declared further down.
	 */
	private int front_rear_stretch;

	public void setFront_rear_stretch(int t) {
		front_rear_stretch = t;
	}

	private int cooling_time;

	public void setCooling_time(int t) {
		cooling_time = t;
	}

	private int heat_position;

	public void setHeat_position(int t) {
		heat_position = t;
	}

	private int film_length;

	public void setFilm_length(int t) {
		film_length = t;
	}

	private int torque_pack;

	public void setTorque_pack(int t) {
		torque_pack = t;
	}

	private int front_panel;

	public void setFront_panel(int t) {
		front_panel = t;
	}

	private int rear_panel;

	public void setRear_panel(int t) {
		rear_panel = t;
	}

	private int front_shrink_length;

	public void setFront_shrink_length(int t) {
		front_shrink_length = t;
	}

	private int front_shrink_time;

	public void setFront_shrink_time(int t) {
		front_shrink_time = t;
	}

	private int rear_shrink_length;

	public void setRear_shrink_length(int t) {
		rear_shrink_length = t;
	}

	private int rear_shrink_time;

	public void setRear_shrink_time(int t) {
		rear_shrink_time = t;
	}

	private int side_panel_move_time;

	public void setSide_panel_move_time(int t) {
		side_panel_move_time = t;
	}

	private int side_panel_move_length;

	public void setSide_panel_move_length(int t) {
		side_panel_move_length = t;
	}

	private int front_rear_strain;

	public void setFront_rear_strain(int t) {
		front_rear_strain = t;
	}

	/**
	 * lifter_down_on is the last field in the main toString run; the four fields declared near the
	 * top of the class are printed after it.
	 */
	private int lifter_down_on;

	public void setLifter_down_on(int t) {
		lifter_down_on = t;
	}

	/**
	 * The getters return the stored value directly, so a field never set reads back as 0.
	 */
	public int getSealing_diatance_adjust() {return sealing_diatance_adjust;}

	public void setSealing_diatance_adjust(int sealing_diatance_adjust) {this.sealing_diatance_adjust = sealing_diatance_adjust;}

	public int getHeat_temperature() { return heat_temperature; }

	public int getHeat_time() {
		return heat_time;
	}

	public int getStretch() {
		return stretch;
	}

	public int getHeat_fan() {
		return heat_fan;
	}

	public int getAverage_heat() { return average_heat; }

	public int getRise_position() {
		return rise_position;
	}

	public int getTray() {
		return tray;
	}

	public int getPack_condition() {
		return pack_condition;
	}

	public int getSupply_speed() {
		return supply_speed;
	}

	public int getPack_speed() {
		return pack_speed;
	}

	public int getDepth() {
		return depth;
	}

	public int getWidth() {
		return width;
	}

	public int getBottom() {
		return bottom;
	}

	public int getHeight() {
		return height;
	}

	public int getFront_middle_strain() {
		return front_middle_strain;
	}

	public int getFront_side_strain() {
		return front_side_strain;
	}

	public int getRear_side_strain() {
		return rear_side_strain;
	}

	public int getBoth_sides_stretch() {
		return both_sides_stretch;
	}

	public int getFront_strain() {
		return front_strain;
	}

	public int getRear_strain() {
		return rear_strain;
	}

	public int getBoth_sides_strain() {
		return both_sides_strain;
	}

	public int getFront_rear_stretch() {
		return front_rear_stretch;
	}

	public int getCooling_time() {
		return cooling_time;
	}

	public int getHeat_position() {
		return heat_position;
	}

	public int getFilm_length() {
		return film_length;
	}

	public int getTorque_pack() {
		return torque_pack;
	}

	public int getFront_panel() {
		return front_panel;
	}

	public int getRear_panel() {
		return rear_panel;
	}

	public int getFront_shrink_length() {
		return front_shrink_length;
	}

	public int getFront_shrink_time() {
		return front_shrink_time;
	}

	public int getRear_shrink_length() {
		return rear_shrink_length;
	}

	public int getRear_shrink_time() {
		return rear_shrink_time;
	}

	public int getSide_panel_move_time() {
		return side_panel_move_time;
	}

	public int getSide_panel_move_length() {
		return side_panel_move_length;
	}

	public int getFront_rear_strain() {
		return front_rear_strain;
	}

	public int getLifter_down_on() {
		return lifter_down_on;
	}

    /**
     * toString covers all 40 fields: first heat_temperature through lifter_down_on in their
     * declaration order, then film_width, sealing_diatance_adjust, front_middle_tension and
     * need_grab_bar. On a fresh instance it yields ParamPack{heat_temperature=0, heat_time=0, ...
     * , need_grab_bar=0}.
     */
    @Override
    public String toString() {
        // The string is concatenated by hand, so a newly added field shows up in toString only if
        // it is also appended here.
        return "ParamPack{" +
                "heat_temperature=" + heat_temperature +
                ", heat_time=" + heat_time +
                ", stretch=" + stretch +
                ", heat_fan=" + heat_fan +
                ", average_heat=" + average_heat +
                ", rise_position=" + rise_position +
                ", tray=" + tray +
                ", pack_condition=" + pack_condition +
                ", supply_speed=" + supply_speed +
                ", pack_speed=" + pack_speed +
                ", depth=" + depth +
                ", width=" + width +
                ", bottom=" + bottom +
                ", height=" + height +
                ", front_middle_strain=" + front_middle_strain +
                ", front_side_strain=" + front_side_strain +
                ", rear_side_strain=" + rear_side_strain +
                ", both_sides_stretch=" + both_sides_stretch +
                ", front_strain=" + front_strain +
                ", rear_strain=" + rear_strain +
                ", both_sides_strain=" + both_sides_strain +
                ", front_rear_stretch=" + front_rear_stretch +
                ", cooling_time=" + cooling_time +
                ", heat_position=" + heat_position +
                ", film_length=" + film_length +
                ", torque_pack=" + torque_pack +
                ", front_panel=" + front_panel +
                ", rear_panel=" + rear_panel +
                ", front_shrink_length=" + front_shrink_length +
                ", front_shrink_time=" + front_shrink_time +
                ", rear_shrink_length=" + rear_shrink_length +
                ", rear_shrink_time=" + rear_shrink_time +
                ", side_panel_move_time=" + side_panel_move_time +
                ", side_panel_move_length=" + side_panel_move_length +
                ", front_rear_strain=" + front_rear_strain +
                ", lifter_down_on=" + lifter_down_on +
                ", film_width=" + film_width +
                ", sealing_diatance_adjust=" + sealing_diatance_adjust +
                ", front_middle_tension=" + front_middle_tension +
                ", need_grab_bar=" + need_grab_bar +
                '}';
    }
}
