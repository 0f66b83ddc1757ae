package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Device and company workspace panel. A company move and a device retirement each hold a single
 * active slot. Any result is applied only while the panel still matches the state captured when
 * the operation started.
 */
final class CompanyWorkspacePanel extends JPanel {
    private final PortalClient portal;
    private final Supplier<String> token;
    private final String openedToken;
    private final String language;

    private final JComboBox<Choice> companies = new JComboBox<>();
    private final JList<Choice> views = new JList<>(viewModel);
    private final JTable table = new JTable(model);
    private final JTextArea status = new JTextArea(" ", 2, 20);
    private List<Map<String, Object>> rows = List.of();

    private record Choice(String id, String label, String role) {
        @Override public String toString() { return label; }
    }

    private boolean busy;
    private boolean loading;
    /**
     * Holds at most one retirement at a time. Ownership is taken and released with compareAndSet,
     * so a stale intent can never clear a newer one.
     */
    private final AtomicReference<CompanyRetirementIntent61> activeCompanyRetirement61 = new AtomicReference<>();
    private final AtomicReference<CompanyMoveRun61> activeCompanyMove61 = new AtomicReference<>();

    private long companyGeneration;
    private String companyNotice = "";
    private volatile boolean disposed;
    private final Runnable changed;
    private final JPanel rowActions = new JPanel(new FlowLayout(FlowLayout.LEADING, 8, 4));

    /**
     * The state starts as PENDING. toString stays fixed so that logging a retained move never
     * prints its token.
     */
    private static final class PendingCompanyMove61 {
        final PortalClient portal; final String token; final String device; final PortalClient.CompanyMoveRequest61 request;
        final AtomicReference<CompanyHostMoveValues61.State> state = new AtomicReference<>(CompanyHostMoveValues61.State.PENDING);
        PendingCompanyMove61(PortalClient p, String t, String d, PortalClient.CompanyMoveRequest61 r) { portal = p; token = t; device = d; request = r; }
        @Override public String toString() { return "RetainedOriginalCompanyMove[pending-metadata,redacted]"; }
    }

    /**
     * Keeps each control's original enabled flag, so it can be put back when the run ends.
     * attachedTo requires the control to still sit under the same parent inside this panel.
     */
    private record MoveControl61(Component component, Container parent, boolean enabled) {
        boolean attachedTo(CompanyWorkspacePanel panel) { return parent != null && component.getParent() == parent && SwingUtilities.isDescendingFrom(component, panel); }
    }

    // Reads back each retained move in turn, counting committed, pending and inactive results.
    private void advanceCompanyReadback61(CompanyMoveRun61 run) {
        // This is checked again after setText because the change can run listeners on this thread,
        // and those may end the run.
        if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
        // Every readback is done once next equals the list size. If any move is still pending, the
        // run reports PENDING rather than SUMMARY.
        if(run.next==run.readbacks.size()){finishCompanyMoveRun61(run,run.pending>0?CompanyHostMoveText61.Key.PENDING:CompanyHostMoveText61.Key.SUMMARY);return;}
        PendingCompanyMove61 move=run.readbacks.get(run.next);
        status.setText(moveText61(CompanyHostMoveText61.Key.READBACK));
        if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
        launchCompanyMoveWorker61(run,new SwingWorker<CompanyHostMoveValues61.State,Void>(){
            // Returns null when the run is no longer active, and done() turns null into
            // UNCONFIRMED.
            @Override protected CompanyHostMoveValues61.State doInBackground() throws Exception { if(!run.live.get()||activeCompanyMove61.get()!=run||Thread.currentThread().isInterrupted()) return null; return move.portal.readbackCompanyMove61(move.token,move.request); }
            @Override protected void done() {
                CompanyHostMoveValues61.State value=null; Exception error=null;
                try { value=get(); } catch(Exception ex){ error=ex; }
                // A move already seen as COMMITTED is never downgraded by a later readback. The
                // state is saved before the cancellation check, so the result is kept even for a
                // cancelled run.
                if(value!=null&&move.state.get()!=CompanyHostMoveValues61.State.COMMITTED) move.state.set(value);
                if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
                if(error!=null||value==null){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.UNCONFIRMED);return;}
                if(value==CompanyHostMoveValues61.State.COMMITTED) run.committed++;
                else if(value==CompanyHostMoveValues61.State.PENDING) run.pending++;
                else run.inactive++;
                run.next++;
                // Each step starts a new worker from done(), so readbacks run one after another
                // and never overlap.
                advanceCompanyReadback61(run);
            }
        });
    }

    /**
     * If execute() fails, the run is closed as UNCONFIRMED before the exception is rethrown, so
     * the slot is not left held.
     */
    private void launchCompanyMoveWorker61(CompanyMoveRun61 run, SwingWorker<?, Void> worker) {
        try {
            if(!run.current()){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.CANCELLED);return;}
            worker.execute();
        } catch(RuntimeException|Error ex){finishCompanyMoveRun61(run,CompanyHostMoveText61.Key.UNCONFIRMED);throw ex;}
    }

    private boolean deliverCompanyMove61(CompanyMoveRun61 run) {
        // Every captured reference is compared by identity. Any replaced service, token supplier,
        // window or parent stops the UI update.
        if(activeCompanyMove61.get()!=null||busy||disposed||portal!=run.service||token!=run.supplier||openedToken!=run.bearer
                ||run.window==null||!run.window.isDisplayable()||SwingUtilities.getWindowAncestor(this)!=run.window
                ||table.getParent()!=run.tableParent||status.getParent()!=run.statusParent||!run.visibility.current()||!run.scope.getAsBoolean()) return false;
        return activeCompanyMove61.get()==null&&!busy&&!disposed&&run.visibility.current()&&run.scope.getAsBoolean();
    }

    private boolean setCompanyMoveControls61(CompanyMoveRun61 run, boolean restore) {
        for(MoveControl61 control:run.controls){
            // This is checked before and after each setEnabled, since enabling can fire listeners
            // that detach controls or end the run. With restore false, controls are only disabled.
            if(!(restore?deliverCompanyMove61(run)&&run.controlsCurrent():run.current())||!control.attachedTo(this)) return false;
            control.component().setEnabled(restore&&control.enabled());
            if(!(restore?deliverCompanyMove61(run)&&run.controlsCurrent():run.current())||!control.attachedTo(this)) return false;
        }
        return true;
    }

    private void finishCompanyMoveRun61(CompanyMoveRun61 run, CompanyHostMoveText61.Key result) {
        // The terminal flag makes finishing happen once only, even when listeners fired during the
        // finish call back in.
        if(run.terminal) return;
        run.terminal=true;
        boolean current;
        try { current=run.current(); }
        catch(RuntimeException|Error ex){ if(activeCompanyMove61.compareAndSet(run,null)){busy=false;run.close();} throw ex; }
        // Only the run that still owns the slot goes on. A displaced run changes nothing on
        // screen.
        if(!activeCompanyMove61.compareAndSet(run,null)) return;
        run.live.set(false);
        busy=false;
        try {
            if(!current||!deliverCompanyMove61(run)||!setCompanyMoveControls61(run,true)) return;
            if(!deliverCompanyMove61(run)) return;
            configureActions();
            if(!deliverCompanyMove61(run)) return;
            // Counts requests never sent. For example, with 5 ids, next 2 and a request in flight,
            // 5-2-1 = 2 are added to run.notAttempted, and the count is clamped at 0.
            int notAttempted=run.notAttempted+Math.max(0,run.ids.size()-run.next-(run.requestDispatched?1:0));
            String summary=run.readbacks.isEmpty()
                    ?String.format(moveText61(CompanyHostMoveText61.Key.SUMMARY),run.reused,run.pending,notAttempted,run.committed)
                    :String.format(moveText61(CompanyHostMoveText61.Key.READBACK_SUMMARY),run.committed,run.pending,run.inactive,Math.max(0,run.readbacks.size()-run.next));
            // A plain SUMMARY result shows only the summary. Other results put their message on
            // the line before it.
            status.setText((result==CompanyHostMoveText61.Key.SUMMARY?"":moveText61(result)+"\n")+summary);
            // The notice and the row refresh happen only when at least one move committed.
            if(run.committed>0&&deliverCompanyMove61(run)){
                companyNotice=moveText61(CompanyHostMoveText61.Key.COMPLETE)+"\n"+summary;changed.run();
                if(deliverCompanyMove61(run)) refreshRows();
            }
        } finally { run.close(); }
    }

    /**
     * Snapshot of the panel at the moment a retirement starts. Later checks compare against it by
     * identity, not by value.
     */
    private final class CompanyRetirementIntent61 implements AutoCloseable {
        final CompanyWorkspacePanel panel = CompanyWorkspacePanel.this;
        final PortalClient service = portal;
        final Supplier<String> supplier = token;
        final String bearer = openedToken;
        final String device; final String company;
        final Choice choice = (Choice)companies.getSelectedItem();
        final Choice section = views.getSelectedValue();
        final long generation = companyGeneration;
        final List<Map<String, Object>> originalRows = rows;
        final Map<String, Object> row;
        final JTable originalTable = table;
        final JTextArea originalStatus = status;
        final JPanel originalActions = rowActions;
        final Container tableParent = table.getParent();
        final Container statusParent = status.getParent();
        final Container actionsParent = rowActions.getParent();
        final List<Component> controls = List.of(rowActions.getComponents());
        final Window window = SwingUtilities.getWindowAncestor(CompanyWorkspacePanel.this);
        final AtomicBoolean live = new AtomicBoolean(true);
        final CompanyAssignmentVisibility visibility;
        final HierarchyListener hidden;
        volatile PortalClient.CompanyRetirementPreview61 preview;
        CompanyRetirementIntent61(Map<String, Object> row) {
            this.row = row; device = str(row,"deviceId"); company = choice.id();
            visibility = new CompanyAssignmentVisibility(panel, panel::isShowing);
            // Withdraws the intent as soon as the panel stops showing, loses displayability or is
            // reparented.
            hidden = e -> { if ((e.getChangeFlags() & (HierarchyEvent.SHOWING_CHANGED | HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.PARENT_CHANGED)) != 0 && !visibility.current()) retireCompanyRetirement61(this); };
            panel.addHierarchyListener(hidden);
        }
        /**
         * The row actions must be the same component instances in the same order.
         */
        boolean controlsCurrent() { Component[] current = rowActions.getComponents(); if (current.length != controls.size()) return false; for (int i=0;i<current.length;i++) if (current[i] != controls.get(i)) return false; return true; }
        @Override public void close() { live.set(false); panel.removeHierarchyListener(hidden); visibility.close(); }
        @Override public String toString() { return "OriginalCompanyRetirementIntent[redacted]"; }
    }

    /**
     * Delivery passes checkControls false because it runs after configureRowActions, once the
     * intent has released the slot.
     */
    private boolean companyRetirementStructure61(CompanyRetirementIntent61 intent, boolean checkControls) {
        return intent != null && this == intent.panel && !disposed && !busy && !loading
                && portal == intent.service && token == intent.supplier && openedToken == intent.bearer
                && intent.bearer != null && !intent.bearer.isBlank()
                && companies.getSelectedItem() == intent.choice && views.getSelectedValue() == intent.section
                && companyGeneration == intent.generation && "devices".equals(kind()) && intent.company.equals(company())
                && rows == intent.originalRows && selectedOrNull() == intent.row && canUnassignDevice(intent.row)
                && intent.device.equals(str(intent.row,"deviceId"))
                && table == intent.originalTable && status == intent.originalStatus && rowActions == intent.originalActions
                && table.getParent() == intent.tableParent && status.getParent() == intent.statusParent
                && rowActions.getParent() == intent.actionsParent && SwingUtilities.isDescendingFrom(table, this)
                && SwingUtilities.isDescendingFrom(status, this) && SwingUtilities.isDescendingFrom(rowActions, this)
                && SwingUtilities.getWindowAncestor(this) == intent.window && intent.window != null
                && intent.window.isDisplayable() && intent.visibility.current()
                && (!checkControls || intent.controlsCurrent());
    }

    /**
     * The token supplier may run any code, so the whole check is repeated after calling it. The
     * current token must still equal the one captured when the panel opened.
     */
    private boolean currentCompanyRetirement61(CompanyRetirementIntent61 intent) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement owner must be the EDT");
        if(activeCompanyRetirement61.get()!=intent||!intent.live.get()||!companyRetirementStructure61(intent,true)) return false;
        String bearerNow=intent.supplier.get();
        return activeCompanyRetirement61.get()==intent&&intent.live.get()&&Objects.equals(intent.bearer,bearerNow)&&companyRetirementStructure61(intent,true);
    }

    /**
     * Used after the intent has left the slot, so no retirement may be active at this point.
     */
    private boolean deliverCompanyRetirement61(CompanyRetirementIntent61 intent) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement delivery must be the EDT");
        if(activeCompanyRetirement61.get()!=null||!companyRetirementStructure61(intent,false)) return false;
        String bearerNow=intent.supplier.get();
        return activeCompanyRetirement61.get()==null&&Objects.equals(intent.bearer,bearerNow)&&companyRetirementStructure61(intent,false);
    }

    private void retireCompanyRetirement61() {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement withdrawal must be the EDT");
        CompanyRetirementIntent61 old=activeCompanyRetirement61.getAndSet(null);
        if(old!=null) old.close();
    }

    private void retireCompanyRetirement61(CompanyRetirementIntent61 intent) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement withdrawal must be the EDT");
        if(activeCompanyRetirement61.compareAndSet(intent,null)) intent.close();
    }

    private String retirementText61(CompanyHostRetirementText61.Key key) { return CompanyHostRetirementText61.text(language,key); }

    private void beginCompanyRetirement61(Map<String, Object> row) {
        if(!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Company retirement owner must be the EDT");
        // The chosen row must still be the selected row, and its deviceId must be exactly nine
        // digits. A company must be selected because the intent reads choice.id().
        if(busy||loading||disposed||!isShowing()||!"devices".equals(kind())||!canUnassignDevice(row)||selectedOrNull()!=row||!str(row,"deviceId").matches("[0-9]{9}")||companies.getSelectedItem()==null||openedToken==null||openedToken.isBlank()) return;
        CompanyRetirementIntent61 intent=new CompanyRetirementIntent61(row);
        // Losing the race closes the new intent so its hierarchy listener is removed.
        if(!activeCompanyRetirement61.compareAndSet(null,intent)){intent.close();return;}
        // Any return or throw before the worker starts ends the intent as UNCONFIRMED.
        boolean handedOff=false;
        try {
            if(!currentCompanyRetirement61(intent)) return;
            enabled(rowActions,false);
            if(!currentCompanyRetirement61(intent)) return;
            status.setText(retirementText61(CompanyHostRetirementText61.Key.PREVIEW));
            if(!currentCompanyRetirement61(intent)) return;
            new SwingWorker<PortalClient.CompanyRetirementPreview61, Void>(){
                // A null result means the intent was withdrawn before the request began.
                @Override protected PortalClient.CompanyRetirementPreview61 doInBackground() throws Exception { if(!intent.live.get()||activeCompanyRetirement61.get()!=intent||Thread.currentThread().isInterrupted()) return null; return intent.service.previewCompanyRetirement61(intent.bearer,intent.device,intent.company); }
                @Override protected void done() { PortalClient.CompanyRetirementPreview61 value=null; Exception error=null; try { value=get(); } catch(Exception ex){ error=ex; } completeCompanyRetirementPreview61(intent,value,error); }
            }.execute();
            handedOff=true;
        } finally { if(!handedOff) finishCompanyRetirement61(intent,CompanyHostRetirementText61.Key.UNCONFIRMED,false); }
    }

    private void completeCompanyRetirementPreview61(CompanyRetirementIntent61 intent, PortalClient.CompanyRetirementPreview61 value, Throwable error) {
        CompanyHostRetirementText61.Key result=CompanyHostRetirementText61.Key.CANCELLED; boolean handedOff=false;
        try {
            if(!currentCompanyRetirement61(intent)) return;
            if(error!=null||value==null){result=CompanyHostRetirementText61.Key.UNCONFIRMED;return;}
            // Only the first preview is accepted. The retire worker later requires this same
            // preview object.
            if(intent.preview!=null) return; intent.preview=value;
            // When no confirmation is required, the association is reported as ALREADY and no
            // request is sent.
            if(!value.confirmationRequired()){result=CompanyHostRetirementText61.Key.ALREADY;return;}
            if(!currentCompanyRetirement61(intent)) return;
            if(ResponsiveMessageDialog.showConfirmDialog(this,String.format(retirementText61(CompanyHostRetirementText61.Key.CONFIRM),str(intent.row,"alias"),intent.device,intent.choice.label()),retirementText61(CompanyHostRetirementText61.Key.TITLE),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,()->currentCompanyRetirement61(intent))!=JOptionPane.YES_OPTION||!currentCompanyRetirement61(intent)) return;
            String password=companyRetirementPassword61(intent);
            if(password==null||!currentCompanyRetirement61(intent)) return;
            status.setText(retirementText61(CompanyHostRetirementText61.Key.PROGRESS));
            if(!currentCompanyRetirement61(intent)) return;
            // Separates a request never sent (CANCELLED) from one sent that failed or returned
            // unknown (UNCONFIRMED).
            AtomicBoolean dispatched=new AtomicBoolean();
            new SwingWorker<Boolean, Void>(){
                @Override protected Boolean doInBackground() throws Exception { if(!intent.live.get()||activeCompanyRetirement61.get()!=intent||intent.preview!=value||Thread.currentThread().isInterrupted()) return false; dispatched.set(true); intent.service.retireCompanyAssociation61(intent.bearer,value,password); return true; }
                @Override protected void done() { boolean ok=false; try{ok=Boolean.TRUE.equals(get());}catch(Exception ignored){} finishCompanyRetirement61(intent,ok?CompanyHostRetirementText61.Key.COMPLETE:dispatched.get()?CompanyHostRetirementText61.Key.UNCONFIRMED:CompanyHostRetirementText61.Key.CANCELLED,ok); }
            }.execute();
            handedOff=true;
        } catch(RuntimeException|Error ex){result=CompanyHostRetirementText61.Key.UNCONFIRMED;throw ex;}
        finally { if(!handedOff) finishCompanyRetirement61(intent,result,false); }
    }

    private String companyRetirementPassword61(CompanyRetirementIntent61 intent) {
        if(!currentCompanyRetirement61(intent)) return null;
        // The field and the copied chars are wiped in finally on every path. An empty password
        // counts as a cancel.
        JPasswordField field=new JPasswordField(24); char[] chars=null;
        try {
            JLabel label=new JLabel(retirementText61(CompanyHostRetirementText61.Key.PASSWORD_LABEL));
            label.setLabelFor(field);
            JTextArea text=new JTextArea(retirementText61(CompanyHostRetirementText61.Key.PASSWORD_HELP));
            text.setEditable(false);text.setLineWrap(true);text.setWrapStyleWord(true);
            JButton cancel=ResponsiveDecisionPanel.decisionButton(language,false),confirm=ResponsiveDecisionPanel.decisionButton(language,true);
            DeviceRemovalPasswordPanel panel=new DeviceRemovalPasswordPanel(text,label,field,cancel,confirm);
            if(!currentCompanyRetirement61(intent)||!DeviceRemovalPasswordDialog.confirm(intent.window,retirementText61(CompanyHostRetirementText61.Key.TITLE),panel,cancel,confirm,()->currentCompanyRetirement61(intent))||!currentCompanyRetirement61(intent)) return null;
            chars=field.getPassword(); return chars.length>0?new String(chars):null;
        } finally { try { field.setText(""); } finally { if(chars!=null)Arrays.fill(chars,'\0'); } }
    }

    private void finishCompanyRetirement61(CompanyRetirementIntent61 intent, CompanyHostRetirementText61.Key result, boolean completed) {
        // current must be read before the slot is released, because currentCompanyRetirement61
        // requires the slot to still hold this intent.
        boolean current=currentCompanyRetirement61(intent);
        // Only the owner finishes the intent, so repeated calls do nothing.
        if(!activeCompanyRetirement61.compareAndSet(intent,null)) return;
        intent.live.set(false);
        try {
            if(!current||!deliverCompanyRetirement61(intent)) return;
            configureRowActions();
            if(!deliverCompanyRetirement61(intent)) return;
            status.setText(retirementText61(result));
            // The notice and refresh follow only a completed retirement.
            if(!completed||!deliverCompanyRetirement61(intent)) return;
            companyNotice=retirementText61(result);changed.run();
            if(deliverCompanyRetirement61(intent)) refreshRows();
        } finally { intent.close(); }
    }

}
