package standin.server;

/** The stand-in's pages of the collect screens. */
class CollectPages {
	static void register(MedipharmServer s) {
	}
}
