package threading

import kotlinx.coroutines.ThreadContextElement

// The fold kinds only test for and pass on such elements, whatever state type they keep.
public typealias ThreadStateElement = ThreadContextElement<*>
