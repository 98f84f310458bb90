/*
 * Holds Android resource ids as int constants for the named resources. Ids with an inline value
 * are compile-time constants, so the compiler copies them into the code that uses them and switch
 * case labels can name them.
 */
package unnamed;

public final class ResourceIds {
	public final static class FilterDrawableIds{
		public final static int acv_filter_country = 2131165188;
		/**
		 * A blank final like this one must be assigned exactly once in the static block below;
		 * until it runs, the field reads as 0.
		 */
		public final static int acv_filter_cali3;
		public final static int acv_filter_milk;
		public final static int acv_filter_sky;
		public final static int acv_filter_sunset;
		public final static int acv_filter_purple_green;
		public final static int acv_filter_new2_freshblue;
		public final static int acv_filter_fogyblue;
		public final static int acv_filter_medwarm = 2131165199;
		public final static int acv_filter_goldenhour;
		public final static int acv_filter_warmretro;
		public final static int acv_filter_roses_are_red;
		public final static int acv_filter_freshblue = 2131165195;
		public final static int acv_filter_littlemoregolden;
		public final static int acv_filter_cross1;
		public final static int acv_filter_vintage02;
		public final static int acv_filter_cross4 = 2131165190;
		public final static int acv_filter_vintage03;
		public final static int acv_filter_02 = 2131165184;
		public final static int acv_filter_safari;
		public final static int acv_filter_cross5;
		public final static int acv_filter_aqua;
		public final static int acv_filter_06;
		public final static int acv_filter_cross8;
		public final static int acv_filter_old_school_may = 2131165202;
		public final static int acv_filter_kaileencoolretro;
		public final static int acv_filter_crossprocess = 2131165193;
		public final static int arimo = 2131165211;
		public final static int arimob = 2131165212;
		public final static int arimobi = 2131165213;
		public final static int arimoi = 2131165214;
		public final static int cmaps = 2131165216;
		public final static int cmyk_rgb = 2131165217;
		public final static int cousine = 2131165218;
		public final static int cousineb = 2131165219;
		public final static int cousinebi = 2131165220;
		public final static int cousinei = 2131165221;
		public final static int rdf008 = 2131165224;
		public final static int rdf013 = 2131165225;
		public final static int tinos = 2131165226;
		public final static int tinosb = 2131165227;
		public final static int tinosbi = 2131165228;
		public final static int tinosi = 2131165229;
		public final static int umaps = 2131165230;
		
		static{
			// Fields set here are not constant variables, so switch labels cannot use them, and
			// each read goes to the field when the class is loaded.
			acv_filter_cali3 = 2131165187;
			acv_filter_milk = 2131165200;
			acv_filter_sky = 2131165206;
			acv_filter_sunset = 2131165207;
			acv_filter_purple_green = 2131165203;
			acv_filter_new2_freshblue = 2131165201;
			acv_filter_fogyblue = 2131165194;
			acv_filter_goldenhour = 2131165196;
			acv_filter_warmretro = 2131165210;
			acv_filter_roses_are_red = 2131165204;
			acv_filter_littlemoregolden = 2131165198;
			acv_filter_cross1 = 2131165189;
			acv_filter_vintage02 = 2131165208;
			acv_filter_vintage03 = 2131165209;
			acv_filter_safari = 2131165205;
			acv_filter_cross5 = 2131165191;
			acv_filter_aqua = 2131165186;
			acv_filter_06 = 2131165185;
			acv_filter_cross8 = 2131165192;
			acv_filter_kaileencoolretro = 2131165197;
		}

	}
	
	public final static class FilterStringIds{
		/**
		 * Same blank-final pattern as the ids above, assigned in the static block.
		 */
		public final static int supported_filters;
		
		static{
			supported_filters = 2131296259;
		}
	}
}
