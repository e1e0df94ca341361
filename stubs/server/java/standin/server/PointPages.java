package standin.server;

/** The stand-in's pages of the point screens. */
class PointPages {
	static void register(MedipharmServer s) {
	}
}
