package standin.server;

/** The stand-in's pages of the business screens. */
class BusinessPages {
	static void register(MedipharmServer s) {
	}
}
