/*
 * Checks CStateManager: undo and redo across edit states, the listener call on each change, and
 * how the depth limit drops old states.
 */
package WelvaTo;

import static org.junit.jupiter.api.Assertions.*;

import ModBlend.CBlender;
import RIS_View.CLayerInfo;

import org.junit.jupiter.api.Test;

class CStateManagerTest
{
	private final CBlender Blender = new CBlender(25832);
	private int Calls = 0;

	private CEditState NewState()
	{
		return new CEditState(Blender, new CLayerInfo());
	}

	@Test
	void UndoRedoFollowTheStatesAndTellTheListener()
	{
		CEditState First = NewState(), Second = NewState();
		CStateManager Edit = new CStateManager(First, (short)5, () -> Calls++);
		Edit.NextState(Second);
		assertSame(Second, Edit.State());
		Edit.Undo();
		assertSame(First, Edit.State());
		assertTrue(Edit.Redoable());
		Edit.Redo();
		assertSame(Second, Edit.State());
		// One call each for NextState, Undo and Redo, so the constructor does not call the
		// listener.
		assertEquals(3, Calls);
		// a new state drops the redo branch
		Edit.Undo();
		Edit.NextState(NewState());
		assertFalse(Edit.Redoable());
	}

	@Test
	void DepthLimitDropsTheOldestStates()
	{
		CEditState First = NewState();
		// With depth 2, First and three further states leave two undo steps, which end at Second.
		CStateManager Edit = new CStateManager(First, (short)2, null);
		CEditState Second = NewState();
		Edit.NextState(Second);
		Edit.NextState(NewState());
		Edit.NextState(NewState());
		Edit.Undo();
		Edit.Undo();
		assertSame(Second, Edit.State());
		assertFalse(Edit.Undoable());
		// a depth of 0 keeps one step
		CStateManager Small = new CStateManager(First, (short)0, null);
		Small.NextState(NewState());
		Small.NextState(NewState());
		Small.Undo();
		assertFalse(Small.Undoable());
	}
}
