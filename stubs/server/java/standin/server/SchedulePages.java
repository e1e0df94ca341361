package standin.server;

/** The stand-in's pages of the schedule screens. */
class SchedulePages {
	static void register(MedipharmServer s) {
	}
}
