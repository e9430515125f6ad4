package flipboard.model

/** A person credited on a section cover: the author or a contributor, with their avatar. */
data class Contributor(val name: String, val image: Image?)
