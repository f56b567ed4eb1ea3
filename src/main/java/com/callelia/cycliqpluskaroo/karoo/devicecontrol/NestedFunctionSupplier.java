package com.callelia.cycliqpluskaroo.karoo.devicecontrol;

import kotlin.jvm.functions.Function0;

// Runs the wrapped-function action selected by opcode.
public final class NestedFunctionSupplier implements Function0 {
    public final int opcode;
    public final Function0 function;

    public NestedFunctionSupplier(Function0 function, int opcode) {
        this.opcode = opcode;
        this.function = function;
    }

    @Override
	public final Object invoke() {
		// Opcode 0 resolves the left action and any other opcode the right, both by calling the
		// wrapped function.
		return function.invoke();
	}
}
