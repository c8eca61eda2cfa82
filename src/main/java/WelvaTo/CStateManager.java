/*
 * Keeps the current edit state plus two bounded stacks of earlier and undone states. NextState
 * pushes the current state onto the undo stack and clears redo; Undo and Redo push the current
 * state onto the opposite stack and pop the other. After each of these the callback's
 * OnMetricsChange is called when a callback is set.
 */
package WelvaTo;

import java.util.Vector;

//* Klasse CStateManager, diese Klasse bearbeitet die Undo-, Redo-
//* Konzeption des Digitalisierungsmodul.
//--------------------------

public class CStateManager
{
 private CEditState EditState          = null;
 IStateChangeCallback StateDelegate    = null;

 private LimitedStack UndoStack        = null;
 private LimitedStack RedoStack        = null;

 private short MaxCap                  = 1;
 //-------------------------

 public CStateManager(CEditState State, short MaxUndoCapability, IStateChangeCallback StateListener)
 { EditState = State;
   StateDelegate = StateListener;

   // A capacity of zero or less falls back to 1, so at least one step can be undone.
   if(MaxUndoCapability > 0) MaxCap = MaxUndoCapability;
   UndoStack = new LimitedStack(MaxCap);
   RedoStack = new LimitedStack(MaxCap);
 }
 //-------------------------

 public void Clear()
 { UndoStack.clear();
   RedoStack.clear();
 }
 //-------------------------

 public boolean Undoable()
 {return !UndoStack.isEmpty();}
 //-------------------------

 public boolean Redoable()
 {return !RedoStack.isEmpty();}
 //-------------------------

 public void Undo()
 { if(Undoable())
   { RedoStack.push(EditState);
     EditState = (CEditState)UndoStack.pop();
     // The instanceof test also acts as a null check: with no callback, nothing is notified.
     if(StateDelegate instanceof IStateChangeCallback)
     StateDelegate.OnMetricsChange();
   }
 }
 //-------------------------

 public void Redo()
 { if(Redoable())
   { UndoStack.push(EditState);
     EditState = (CEditState)RedoStack.pop();
     if(StateDelegate instanceof IStateChangeCallback)
     StateDelegate.OnMetricsChange();
   }
 }
 //-------------------------

 public void NextState(CEditState NewState)
 { UndoStack.push(EditState);
   // The new state is stored by reference; CloneState gives a separate copy that can be changed
   // before it is passed here.
   EditState = NewState;
   RedoStack.clear();
   if(StateDelegate instanceof IStateChangeCallback)
   StateDelegate.OnMetricsChange();
 }
 //-------------------------

 public CEditState State()
 {return EditState;}
 //-------------------------

 public CEditState CloneState()
 {return (CEditState)EditState.clone();}
 //-------------------------

 // Stapel mit begrenzter Tiefe, aelteste Eintraege fallen am Ende heraus
 class LimitedStack extends Vector
 { private short Limit             = -1;

   //------------------------------------------------------------------
   public LimitedStack()
   {super();}
   //------------------------------------------------------------------

   public LimitedStack(short Limit)
   { super();
     // A negative limit keeps the default of -1, which turns off trimming in push.
     if(Limit > -1) this.Limit = Limit;
   }
   //------------------------------------------------------------------

   public LimitedStack(short Limit,short InitialCapacity)
   { super(InitialCapacity);
     if(Limit > -1) this.Limit = Limit;
   }
   //------------------------------------------------------------------

   public void push(Object Item)
   { int len;

     // Index 0 is the top. With a limit of 3 and contents [C,B,A], pushing D gives [D,C,B,A]; size
     // 4 exceeds 3, so the oldest entry, A at index 3, is removed.
     insertElementAt(Item,0);
     if(Limit >= 0)
     { if((len=size()) > Limit) {len--; removeElementAt(len);}
     }
   }
   //------------------------------------------------------------------

   public Object pop()
   { Object Value;

     // Popping an empty stack throws from elementAt; Undo and Redo check Undoable and Redoable
     // first.
     Value = elementAt(0);
     removeElementAt(0);

     return Value;
   }
   //------------------------------------------------------------------

 }
 //-------------------------
}
