package standin.server;

/** The stand-in's pages of the order screens. */
class OrderPages {
	static void register(MedipharmServer s) {
	}
}
